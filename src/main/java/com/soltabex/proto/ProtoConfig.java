/*
 * Holds the generator's settings and writes a sample of them as XML with XStream. The settings are
 * server or client mode, the root directory of the proto sources, the output directories and the
 * package name. ProtoGen reads this XML back into its static config.
 */
package com.soltabex.proto;

import com.thoughtworks.xstream.XStream;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProtoConfig {
	
	/**
	 * Defaults to true, which makes ProtoGen.gen take the server branch (Java classes and
	 * handlers); false makes it generate JavaScript for the first output path only.
	 */
	private boolean isServer = true;
	private String protoPath = "";
	private List<String> outPutPath = new ArrayList<>();
	private String outPutPackage = "";
	
	public boolean isServer() {
		return isServer;
	}
	public void setServer(boolean isServer) {
		this.isServer = isServer;
	}
	public String getProtoPath() {
		return protoPath;
	}
	public void setProtoPath(String protoPath) {
		this.protoPath = protoPath;
	}
	/**
	 * Returns the live list, so adding through the getter, as writeToFile does, changes this
	 * instance.
	 */
	public List<String> getOutPutPath() {
		return outPutPath;
	}
	public void setOutPutPath(List<String> outPutPath) {
		this.outPutPath = outPutPath;
	}
	public String getOutPutPackage() {
		return outPutPackage;
	}
	public void setOutPutPackage(String outPutPackage) {
		this.outPutPackage = outPutPackage;
	}


	public static void main(String[] args) {
		writeToFile();

	}
	
	public static void writeToFile(){
		
		XStream xs = new XStream();
		
		ProtoConfig protoConfig = new ProtoConfig();
		protoConfig.getOutPutPath().add("aaa");
		protoConfig.getOutPutPath().add("bbb");
		try {
			FileOutputStream fs = new FileOutputStream("./config.xml");
			// XStream writes each field under its own name, so renaming a field here changes the
			// XML element and an older config.xml no longer fills it.
			xs.toXML(protoConfig, fs);
			fs.close();
			System.out.println("XML写入成功");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}
	
}
