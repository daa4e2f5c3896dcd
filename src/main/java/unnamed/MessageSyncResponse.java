/*
 * Holds the result of a message sync reply, filled in by ResponseParser.
 */
package unnamed;

/**
 * 服务器返回的消息数据。
 */
public final class MessageSyncResponse {
	/** 当前消息更新的时间戳 */
	public String msgStamp = "";

	public String hisStamp = "";

	/** 消息数据 */
	public DatedRecord[] msgs;

	/** 返回值 */
	public int ret = -1;
}
