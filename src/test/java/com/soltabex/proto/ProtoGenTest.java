/*
 * Runs ProtoGen on fresh copies of the shipped proto folder and checks the files it writes. The
 * first two tests drive ProtoGen.main through a ./config.xml built by writeConfig. Server mode
 * expects Java ids, message classes and handlers in every output path, and client mode expects
 * JavaScript in the first path only. The third test sets the static ProtoGen.config directly and
 * calls gen and clear on one instance.
 */
package com.soltabex.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Runs in target/test-run (surefire's working folder), each test on its own copy of the shipped
 * protoPath, protoc.exe included.
 */
class ProtoGenTest {

	private static final String PACKAGE_DIR = "com/soltabex/msg/";
	/**
	 * The handler sources expected under handler/; the test also compiles them together with
	 * MsgIds.java.
	 */
	private static final String[] HANDLER_FILES =
			{"MsgHandler.java", "MsgHandlerIds.java", "LoginReqHandler.java", "LoginRespHandler.java"};

	@Test
	void serverWritesMsgIdsClassesAndHandlersIntoEveryOutputPath() throws Exception {
		Path protoPath = copyProtoPath("server");
		// The output folders sit beside the copied proto folder, so copyProtoPath's cleanup of the
		// test folder removes them too.
		Path[] outPaths = {protoPath.resolveSibling("out1"), protoPath.resolveSibling("out2")};
		writeConfig(true, protoPath, outPaths);

		ProtoGen.main(new String[0]);

		for (Path out : outPaths) {
			String msgIds = read(out.resolve(PACKAGE_DIR + "MsgIds.java"));
			assertTrue(msgIds.contains("LoginReq = 1001;"), msgIds);
			assertTrue(msgIds.contains("LoginResp = 1002;"), msgIds);
			assertTrue(Files.exists(out.resolve(PACKAGE_DIR + "MsgLogin.java")));
			assertTrue(Files.exists(out.resolve(PACKAGE_DIR + "MsgDef.java")));
			for (String name : HANDLER_FILES)
				assertTrue(Files.exists(out.resolve("handler").resolve(name)), name);
			String handlerIds = read(out.resolve("handler/MsgHandlerIds.java"));
			assertTrue(handlerIds.contains("HANDLERS.put(1001, new LoginReqHandler());"), handlerIds);
			assertTrue(handlerIds.contains("HANDLERS.put(1002, new LoginRespHandler());"), handlerIds);
		}
		Path handler = outPaths[0].resolve("handler");
		Path msgIds = outPaths[0].resolve(PACKAGE_DIR + "MsgIds.java");
		List<String> javacArgs = new ArrayList<String>(
				Arrays.asList("-d", protoPath.resolveSibling("classes").toString(), msgIds.toString()));
		for (String name : HANDLER_FILES)
			javacArgs.add(handler.resolve(name).toString());
		// Compiling MsgIds.java with the handlers checks that the generated sources fit together;
		// run returns 0 only when javac succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])));

		// Handler files are written only when absent; MsgIds.java is rebuilt on every run.
		Path loginReqHandler = handler.resolve("LoginReqHandler.java");
		write(loginReqHandler, read(loginReqHandler) + "// edited\n");
		write(msgIds, read(msgIds) + "// edited\n");

		ProtoGen.main(new String[0]);

		assertTrue(read(loginReqHandler).endsWith("// edited\n"));
		assertFalse(read(msgIds).contains("// edited"));
	}

	@Test
	void clientWritesJsIntoFirstOutputPathOnly() throws Exception {
		Path protoPath = copyProtoPath("client");
		Path first = protoPath.resolveSibling("out1");
		Path second = protoPath.resolveSibling("out2");
		// Two output paths are given so the test can show that the second is never created in
		// client mode.
		writeConfig(false, protoPath, first, second);

		ProtoGen.main(new String[0]);

		String protoJs = read(first.resolve(PACKAGE_DIR + "proto.js"));
		assertTrue(protoJs.contains("LoginReq: 1001,"), protoJs);
		assertTrue(protoJs.contains("LoginResp: 1002"), protoJs);
		assertTrue(Files.exists(first.resolve("MsgLogin_pb.js")));
		assertTrue(Files.exists(first.resolve("MsgDef_pb.js")));
		assertFalse(Files.exists(first.resolve("handler")));
		assertFalse(Files.exists(second));
	}

	@Test
	void genSkipsMisnamedFilesAndMessagesWithoutLeadingMsgidClearRemovesItsFilesAndCopyErrorsReachTheCaller() throws Exception {
		Path protoPath = copyProtoPath("rules");
		Path protol = protoPath.resolve("protol");
		// The test name calls this file misnamed, so OldReq must stay out of MsgIds even though
		// its first field is msgid.
		write(protol.resolve("System_Msg_login_old.proto"), "message OldReq {\n\tint32 msgid = 9001;\n}\n");
		// RoleInfo has msgid as its second field and Empty has no fields, so neither has a leading
		// msgid.
		write(protol.resolve("System_Msg_role.proto"), "message RoleInfo {\n\tstring name = 1;\n\tint32 msgid = 2;\n}\nmessage Empty {\n}\n");
		Path out = protoPath.resolveSibling("out");
		ProtoConfig config = new ProtoConfig();
		config.setProtoPath(protoPath.toString());
		config.getOutPutPath().add(out.toString());
		config.setOutPutPackage("com.soltabex.msg");
		// ProtoGen.config is static, so setting it here bypasses config.xml, and the new ProtoGen
		// at the end of the test reuses it.
		ProtoGen.config = config;
		ProtoGen protoGen = new ProtoGen();

		protoGen.gen();

		String msgIds = read(out.resolve(PACKAGE_DIR + "MsgIds.java"));
		assertTrue(msgIds.contains("LoginReq = 1001;"), msgIds);
		assertFalse(msgIds.contains("OldReq"), msgIds);
		assertFalse(msgIds.contains("RoleInfo"), msgIds);
		Path desc = protol.resolve("desc");
		// The role file is still expected to produce MsgRole.desc, although none of its messages
		// gets an id.
		assertTrue(Files.exists(desc.resolve("MsgRole.desc")));

		protoGen.clear();

		// clear leaves the desc folder in place but empty.
		assertEquals(0, desc.toFile().list().length);

		// Files.delete succeeds only because the folder is now empty; with desc gone, the
		// exception from gen must reach this caller.
		Files.delete(desc);
		assertThrows(FileNotFoundException.class, () -> new ProtoGen().gen());
	}

	/** Copies the shipped protoPath into a fresh folder, name/proto, under the working folder. */
	private static Path copyProtoPath(String name) throws IOException {
		Path dir = Paths.get(name).toAbsolutePath();
		if (Files.exists(dir)) {
			try (Stream<Path> old = Files.walk(dir)) {
				// Reverse order visits children before their folder, so each folder is already
				// empty when File.delete reaches it.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(dir);
		// Needs the basedir system property; without it Paths.get receives null and throws
		// NullPointerException.
		Path from = Paths.get(System.getProperty("basedir"), "proto");
		Path to = dir.resolve("proto");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk yields a folder before its contents, and copying a folder creates it
				// empty, so each target folder exists before its files arrive; the root
				// relativizes to an empty path and maps to proto itself.
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		return to;
	}

	/** Writes ./config.xml, the file ProtoGen.main reads, with the package com.soltabex.msg. */
	private static void writeConfig(boolean isServer, Path protoPath, Path... outPaths) throws IOException {
		// The element names follow ProtoConfig's qualified class name and its isServer, protoPath,
		// outPutPath and outPutPackage properties.
		StringBuilder xml = new StringBuilder("<com.soltabex.proto.ProtoConfig>\n");
		xml.append("  <isServer>").append(isServer).append("</isServer>\n");
		xml.append("  <protoPath>").append(protoPath).append("</protoPath>\n  <outPutPath>\n");
		for (Path out : outPaths)
			xml.append("    <string>").append(out).append("</string>\n");
		xml.append("  </outPutPath>\n  <outPutPackage>com.soltabex.msg</outPutPackage>\n");
		write(Paths.get("config.xml"), xml.append("</com.soltabex.proto.ProtoConfig>\n").toString());
	}

	/**
	 * Package-visible so ProtoConfigTest can read config.xml with it; the bytes are decoded as
	 * UTF-8.
	 */
	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static void write(Path file, String text) throws IOException {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
