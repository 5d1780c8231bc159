/*
 * Turns .proto sources into code by running protoc and rendering FreeMarker templates. gen runs a
 * fixed sequence. It clears the desc directory, copies each suitably named proto there with a
 * header, runs protoc to get one descriptor set per copy, and parses those sets for messages whose
 * first field is msgid. It then emits either JavaScript or Java plus handler files. The steps pass
 * data through the instance lists, so they must run in that order on one instance, and the static
 * config must be set before any of them.
 */
package com.soltabex.proto;

import com.google.protobuf.DescriptorProtos;
import com.thoughtworks.xstream.XStream;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProtoGen {

	/**
	 * 协议相关目录，需要配置
	 * protoc.exe 文件目录
	 * proto文件目录（要生成desc文件，要生成classs文件）
	 * 模板文件目录
	 * 包名信息
	 */
	public static ProtoConfig config ;

	/**
	 * These are all appended to config's protoPath. protoc runs from there, sources are read from
	 * PROTO_PATH, copies and descriptor sets share PROTO_PATH plus DESC_PATH, and templates come
	 * from TEMPLATE_PATH.
	 */
	private static String PROTOC_EXE = "/protoc.exe";
	private static String PROTO_PATH = "/protol/";
	private static String DESC_PATH = "/desc/";
	/**
	 * Serves as both a subdirectory of each output path and the package name handed to the handler
	 * templates.
	 */
	private static String handler_Path = "handler";
	private static String TEMPLATE_PATH = "/templates/";
	
	// 输出的文件(proto文件与Desc文件)为空
	private List<File> protoFileList = new ArrayList<File>();
	/**
	 * Read only by clear().
	 */
	private List<File> descFileList = new ArrayList<File>();
	/**
	 * Holds file names without extension, with duplicates skipped, including files that yield no
	 * message.
	 */
	private List<String> classNames = new ArrayList<String>();
	/**
	 * extendMessageInfos holds the same ids and files as messageInfos, with "Handler" appended to
	 * each name.
	 */
	private List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
	private List<MessageInfo> extendMessageInfos = new ArrayList<MessageInfo>();
	
	/**
	 * Used both to read templates and to write every generated file.
	 */
	protected String pageEncoding = "UTF-8";
	
	public static void main(String[] args) throws Exception {

        FileInputStream fis = new FileInputStream("./config.xml");
        XStream xs = new XStream();
        // A fresh ProtoConfig is passed as the root to fill, and the static field must be assigned
        // before gen, since every step reads it.
        config = (ProtoConfig)xs.fromXML(fis,new ProtoConfig());
        fis.close();

        long timeStart = System.currentTimeMillis();
		ProtoGen parse = new ProtoGen();
		parse.gen();
        System.out.println("生成协议耗时:"+ (System.currentTimeMillis()-timeStart) + "ms");
	}
	
	/**
	 * 将proto文件生成.java文件
	 */
	public void gen() throws Exception {
        //清除上一次生成的desc文件
        clearDescFile();

        // The catch rethrows unchanged, so a failure in any step stops all later steps and reaches
        // main.
        try {
			// 1、处理proto文件(生成相应的Msg文件)
			processProtoFile();
			// 2、创建.desc文件
			genProtoDesc();
			// 3、从desc文件中收集消息信息
			genMessageInfos();

			// Client mode writes JS into the first output path only, and an empty list throws
			// here. Server mode writes MsgIds.java, Java classes and then the handler files into
			// every output path from the same collected data; the client has no handlers.
			if( !config.isServer() ){
                genClientMsgUtil(config.getOutPutPath().get(0));
                genClientProtoClass(config.getOutPutPath().get(0));
			}else{
                for( String outPath:config.getOutPutPath() ){
                    genMsgUtil(outPath);
                    genProtoClass(outPath);
                    genHandler(outPath);
                    genHandlerMsgUtil(outPath);
                    genHandlerUtil(outPath);
                }
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void genMessageInfos() throws Exception{
        File dir = new File(config.getProtoPath() + PROTO_PATH + DESC_PATH);
        // Only the .desc files written by genProtoDesc in this run are found, because
        // clearDescFile emptied the directory first; an unlistable directory makes listFiles
        // return null and the loop throw NullPointerException.
        File[] descFiles = dir.listFiles(new FileExtFilter(".desc"));
        for (File descFile : descFiles) {
            getMsgInfo(descFile);
        }
	}

	//清除desc文件
	private  void clearDescFile(){
        File dir = new File(config.getProtoPath() + PROTO_PATH + DESC_PATH);
        File[] descFiles = dir.listFiles();
        if(descFiles != null){
            for (File descFile : descFiles) {
                // Removes the copied .proto files as well as old descriptor sets, so a deleted
                // source cannot leave stale messages behind; a failed delete is ignored.
                descFile.delete();
            }
        }
    }
	
	private void processProtoFile() throws IOException{

        File dir = new File(config.getProtoPath() + PROTO_PATH);
        File[] protoFiles = dir.listFiles(new FileExtFilter(".proto"));
        for (File protoFile : protoFiles) {
            // 首先复制一份文件, 并加上一些头文件
            String fileName = protoFile.getName();
            // A name must split into exactly three parts. For example, "game_Msg_login.proto"
            // gives ["game","Msg","login.proto"], while "a_b.proto" or "a_b_c_d.proto" is skipped.
            String[] temp = fileName.split("_");

            //文件命名规范：系统_Msg_xx.proto
            if (temp.length != 3) {
                System.out.println("ignore:" + protoFile.getPath());
                continue;
            }

            fileName = temp[2];
            //首字母大写
            StringBuilder sb = new StringBuilder(fileName);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            // Continuing the example, "login.proto" becomes "Login.proto" and then
            // "MsgLogin.proto".
            fileName = "Msg"+sb.toString();//生成文件名

            File newFile = new File(protoFile.getParent()+DESC_PATH, fileName);

            // The "def" file becomes the base every other copy imports, so it gets no import line
            // itself.
            if (temp[2].equalsIgnoreCase("def.proto")) {
                String[] header = {"syntax = \"proto3\";\n", "package "+ config.getOutPutPackage() +";\n\n"};
                fileCopy(protoFile, newFile, header);
            } else {
                String[] header = {"syntax = \"proto3\";\n", "import \"MsgDef.proto\";\n","package "+ config.getOutPutPackage() +";\n\n"};
                fileCopy(protoFile, newFile, header);
            }
            // Only the renamed copies are recorded, in directory listing order, and later steps
            // work from this list.
            protoFileList.add(newFile);
        }
	}
	
	/**
	 * proto生成Desc文件
	 */
	public void genProtoDesc() throws Exception {
		for (File protoFile : protoFileList) {
			genProtoDesc(protoFile);
		}
	}

	private void genProtoDesc(File protoFile) throws Exception {
		// For example, "MsgLogin.proto" becomes "MsgLogin.desc".
		String descFileName = protoFile.getName().replace(".proto", ".desc");
		StringBuffer cmd = new StringBuffer();

		File protoPath = new File(config.getProtoPath());

		cmd.append(protoPath.getAbsolutePath() + PROTOC_EXE);
		// The include root is the copy directory, so the header line importing "MsgDef.proto"
		// resolves to the renamed def copy.
		cmd.append(" -I=").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH);
		// Without --include_imports, the set holds only this file's descriptor, so getMsgInfo sees
		// each message once rather than again through MsgDef.
		cmd.append(" --descriptor_set_out=").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH+ descFileName);
		cmd.append(" ").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH + protoFile.getName());
		executeCommand(cmd.toString(), "gen desc file error.");

		// Recorded even when protoc fails, because executeCommand does not throw on a bad exit
		// code.
		descFileList.add(new File(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH+descFileName));
	}

	private void genClientProtoClass(String OUTPUT_PATH) throws Exception {
        for (int i = 0; i < protoFileList.size(); i++) {
            File protoFile = protoFileList.get(i);
            StringBuffer cmd = new StringBuffer();

            File protoPath = new File(config.getProtoPath());

            cmd.append(protoPath.getAbsolutePath() + PROTOC_EXE);
            cmd.append(" -I=").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH);
            // Generates CommonJS modules with binary serialization support, one protoc run per
            // copy.
            cmd.append(" --js_out=import_style=commonjs,binary:").append(OUTPUT_PATH);
            cmd.append(" ").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH + protoFile.getName());
            executeCommand(cmd.toString(), "gen class error.");
        }
    }

	private void genProtoClass(String OUTPUT_PATH) throws Exception {
		for (int i = 0; i < protoFileList.size(); i++) {
			File protoFile = protoFileList.get(i);
			StringBuffer cmd = new StringBuffer();

            File protoPath = new File(config.getProtoPath());

            cmd.append(protoPath.getAbsolutePath() + PROTOC_EXE);
            cmd.append(" -I=").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH);
            // protoc chooses the directories under OUTPUT_PATH from the package line written into
            // each copy's header.
            cmd.append(" --java_out=").append(OUTPUT_PATH);
            cmd.append(" ").append(protoPath.getAbsolutePath() + PROTO_PATH + DESC_PATH + protoFile.getName());
			executeCommand(cmd.toString(), "gen class error.");
		}
	}
	
	private void genClientMsgUtil(String OUTPUT_PATH) throws Exception{
        Configuration cfg = new Configuration();

        TemplateLoader loader = new FileTemplateLoader
                (new File(config.getProtoPath() + TEMPLATE_PATH));

        cfg.setTemplateLoader(loader);
        // Templates are read as UTF-8 regardless of the platform charset.
        cfg.setEncoding(Locale.getDefault(), pageEncoding);

        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("classNames", classNames);
        valueMap.put("messageInfos", messageInfos);
        valueMap.put("packageName", config.getOutPutPackage());

        Template template = cfg.getTemplate("MsgUtilJS.ftl",
                pageEncoding);
        template.setEncoding(pageEncoding);
        // The package dots become directories. For example, "com.a.msg" gives
        // OUTPUT_PATH/com/a/msg/proto.js.
        File filePath = new File(OUTPUT_PATH, config.getOutPutPackage().replace(".", File.separator));
        // 输出地址不存在则创建该文件夹
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File targetFile = new File(filePath, "proto.js");
        // Deleted and rewritten on every run, unlike the handler files, which are only created
        // when absent.
        if (targetFile.exists())
            targetFile.delete();
        OutputStreamWriter out = new OutputStreamWriter(
                new FileOutputStream(targetFile, false), pageEncoding);
        template.process(valueMap, out);
        out.close();
    }
	
	/**
	 * 生成消息ID处理类
	 * 
	 */
	public void genMsgUtil(String OUTPUT_PATH) throws Exception {
		Configuration cfg = new Configuration();

		TemplateLoader loader = new FileTemplateLoader
				(new File(config.getProtoPath() + TEMPLATE_PATH));

		cfg.setTemplateLoader(loader);
		cfg.setEncoding(Locale.getDefault(), pageEncoding);

		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("classNames", classNames);
		valueMap.put("messageInfos", messageInfos);
        valueMap.put("packageName", config.getOutPutPackage());

		Template template = cfg.getTemplate("MsgUtil.ftl",
				pageEncoding);
		template.setEncoding(pageEncoding);
		File filePath = new File(OUTPUT_PATH, config.getOutPutPackage().replace(".", File.separator));
		// 输出地址不存在则创建该文件夹
		if (!filePath.exists()) {
			filePath.mkdirs();
		}

		// Regenerated on each run from messageInfos, so any hand edits are lost.
		File targetFile = new File(filePath, "MsgIds.java");
		if (targetFile.exists())
			targetFile.delete();
		OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(targetFile, false), pageEncoding);
		template.process(valueMap, out);
		out.close();
	}
    private void genHandler(String OUTPUT_PATH) throws Exception {
        Configuration cfg = new Configuration();

        TemplateLoader loader = new FileTemplateLoader
                (new File(config.getProtoPath() + TEMPLATE_PATH));

        cfg.setTemplateLoader(loader);
        cfg.setEncoding(Locale.getDefault(), pageEncoding);

        Map<String, Object> valueMap = new HashMap<String, Object>();
        // Handler templates get handler_Path as their package, not the configured output package.
        valueMap.put("packageName", handler_Path);

        Template template = cfg.getTemplate("MsgHandler.ftl",
                pageEncoding);
        template.setEncoding(pageEncoding);
        File filePath = new File(OUTPUT_PATH, handler_Path);
        // 输出地址不存在则创建该文件夹
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File targetFile = new File(filePath, "MsgHandler.java");
        // Written only if missing, so an existing handler keeps its edits across runs.
        if (!targetFile.exists()) {
            OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(targetFile, false), pageEncoding);
            template.process(valueMap, out);
            out.close();
        }
    }

    private void genHandlerMsgUtil(String OUTPUT_PATH) throws Exception {
        Configuration cfg = new Configuration();

        TemplateLoader loader = new FileTemplateLoader
                (new File(config.getProtoPath() + TEMPLATE_PATH));

        cfg.setTemplateLoader(loader);
        cfg.setEncoding(Locale.getDefault(), pageEncoding);

        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("classNames", classNames);
        // Gets the Handler-suffixed names. Because the file is skipped when it exists, messages
        // added later do not reach an existing MsgHandlerIds.java until it is removed.
        valueMap.put("messageInfos", extendMessageInfos);
        valueMap.put("packageName", handler_Path);

        Template template = cfg.getTemplate("MsgHandlerIds.ftl",pageEncoding);
        template.setEncoding(pageEncoding);
        File filePath = new File(OUTPUT_PATH, handler_Path);
        // 输出地址不存在则创建该文件夹
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File targetFile = new File(filePath, "MsgHandlerIds.java");
        if (!targetFile.exists()) {
            OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(targetFile, false), pageEncoding);
            template.process(valueMap, out);
            out.close();
        }
    }
    private void genHandlerUtil(String OUTPUT_PATH) throws Exception {
        Configuration cfg = new Configuration();

        TemplateLoader loader = new FileTemplateLoader
                (new File(config.getProtoPath() + TEMPLATE_PATH));

        cfg.setTemplateLoader(loader);
        cfg.setEncoding(Locale.getDefault(), pageEncoding);

        // The template is loaded once and rendered once per message.
        Template template = cfg.getTemplate("MsgHandlerBean.ftl",
                pageEncoding);
        template.setEncoding(pageEncoding);
        for (MessageInfo message : extendMessageInfos) {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put("message", message);
            valueMap.put("packageName", handler_Path);
            File filePath = new File(OUTPUT_PATH, handler_Path);
            // 输出地址不存在则创建该文件夹
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            // For example, a message LoginReq produces LoginReqHandler.java.
            File targetFile = new File(filePath, message.getName() + ".java");
            if (!targetFile.exists()) {
                OutputStreamWriter out = new OutputStreamWriter(
                        new FileOutputStream(targetFile, false), pageEncoding);
                template.process(valueMap, out);
                out.close();
            }
        }
    }

    // Desc文件获取消息ID
    private void getMsgInfo(File descFile) throws Exception {
        FileInputStream fis = new FileInputStream(descFile);
        // Each set written by genProtoDesc holds one FileDescriptorProto, but the loop handles any
        // count.
        DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(fis);
        fis.close();
        for (DescriptorProtos.FileDescriptorProto fdp : fdSet.getFileList()) {
            // For example, "MsgLogin.proto" gives "MsgLogin", the name that generated code is
            // grouped under.
            String className = fdp.getName().replace(".proto", "");// 文件命名去掉后缀
            for (DescriptorProtos.DescriptorProto dp : fdp.getMessageTypeList()) {
                // A message with no fields has no msgid.
                if (dp.getFieldCount() == 0)
                    continue;
                // Field 0 is the first field in declaration order, not the lowest field number.
                DescriptorProtos.FieldDescriptorProto firstField = dp.getField(0);

                //协议必须以字段msgid开头的字段
                if (firstField.getName().equals("msgid")) {
                    String name = dp.getName();
                    // MESSAGE名称
                    int id = firstField.getNumber();// MESSAGE ID值
                    messageInfos.add(new MessageInfo(id, name, className));

                    //Handler中也添加这些协议(客户端没有Handler)
                    extendMessageInfos.add(new MessageInfo(id, name+"Handler", className));
                }
            }
            // Added whether or not the file had a msgid message, so classNames can list files
            // absent from messageInfos.
            if (!classNames.contains(className))
                classNames.add(className);
        }
    }
	
	/**
	 * gen never calls this. It deletes the copies and descriptor sets recorded by this instance
	 * without emptying the lists.
	 */
	public void clear() {

		for (File protoFile : protoFileList) {
			if (protoFile.getName().equals("options.proto"))
				continue;
			protoFile.delete();
		}
		for (File descFile : descFileList) {
			if (descFile.exists())
				descFile.delete();
		}
	}

	private void executeCommand(String cmd, String failMsg) throws Exception {
		Runtime run = Runtime.getRuntime();
		// exec(String) splits the command on whitespace, so a protoPath or output path containing
		// spaces breaks into separate arguments.
		Process p = run.exec(cmd);
		// stderr is read before waitFor, so a long error output cannot fill the pipe and block protoc.
		byte[] err = p.getErrorStream().readAllBytes();

		// A non-zero exit never throws here: only exit code 1 prints protoc's stderr, and
		// generation continues either way.
		if (p.waitFor() != 0) {
			if (p.exitValue() == 1) {

				BufferedReader in = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(err)));
				String line = "";
				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}

				System.out.println();
			}
		}
	}

	/**
	 * 将文件source复制到目标文件target，并在每个目标文件的头部加上一些header
	 */
	public void fileCopy(File source, File target, String[] header) throws IOException {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		try {
			fi = new FileInputStream(source);
			fo = new FileOutputStream(target);
			in = fi.getChannel();
			out = fo.getChannel();
			
			for (String headerLine : header) {
				// getBytes() uses the platform default charset for the header lines.
				out.write(ByteBuffer.wrap(headerLine.getBytes()));
			}
			// Runs after the header loop, so the source text follows the header in the copy.
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			// The caller must not pass a missing or partial copy to protoc.
			throw e;
		} finally {
			// Every non-null handle is closed in one block, so an exception from one close skips
			// the closes after it and is only printed.
			try {
				// A stream that never opened is still null here.
				if (fi != null) fi.close();
				if (in != null) in.close();
				if (fo != null) fo.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
