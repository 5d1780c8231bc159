/*
 * Checks that ProtoConfig.main, run with no arguments, writes a sample config.xml whose output
 * paths include aaa and bbb.
 */
package com.soltabex.proto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Runs in target/test-run (surefire's working folder), so ./config.xml is written there. */
class ProtoConfigTest {

	@Test
	void mainWritesSampleConfigWithTwoOutputPaths() throws Exception {
		Path config = Paths.get("config.xml");
		// Deleting first means the assertions only see what main writes.
		Files.deleteIfExists(config);

		ProtoConfig.main(new String[0]);

		String xml = ProtoGenTest.read(config);
		assertTrue(xml.contains("<string>aaa</string>"), xml);
		assertTrue(xml.contains("<string>bbb</string>"), xml);
	}
}
