package ${packageName};

import java.util.HashMap;
import java.util.Map;

/**
 * Generated once by ProtoGen: each msgid mapped to its handler.
 */
public class MsgHandlerIds {

	public static final Map<Integer, MsgHandler> HANDLERS = new HashMap<Integer, MsgHandler>();

	static {
<#list messageInfos as info>
		HANDLERS.put(${info.id?c}, new ${info.name}());
</#list>
	}
}
