package ${packageName};

/**
 * Generated once by ProtoGen: every message handler implements this.
 */
public interface MsgHandler {

	/** Handles one received message: its msgid and its protobuf bytes. */
	void handle(int msgid, byte[] data) throws Exception;
}
