package ${packageName};

/**
 * Generated once by ProtoGen for msgid ${message.id?c} of ${message.className}: fill in handle.
 * Later runs leave this file as it is.
 */
public class ${message.name} implements MsgHandler {

	@Override
	public void handle(int msgid, byte[] data) throws Exception {
		// TODO parse data with ${message.className} and handle the message
	}
}
