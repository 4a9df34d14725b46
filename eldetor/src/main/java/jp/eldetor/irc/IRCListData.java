/*
 * Value object for one entry of a channel list: name, member count and topic, all set by the
 * constructor; the setters are package-private.
 */
package jp.eldetor.irc;

/**
 * チャンネル名、人数、トピックを保持するチャンネル一覧の1件分のデータです。
 */
public class IRCListData {

  private String channel;
  private int menbers;
  private String topic;

  public IRCListData(String ch, int cnt, String tpc) {
    setChannel(ch);
    setMenbers(cnt);
    setTopic(tpc);
  }

  void setChannel(String str) {
    channel = str;
  }

  public String getChannel() {
    return channel;
  }

  void setMenbers(int menbers) {
    this.menbers = menbers;
  }

  public int getMenbers() {
    return menbers;
  }

  void setTopic(String str) {
    topic = str;
  }

  public String getTopic() {
    return topic;
  }

  /**
   * Example: ("#a", 5, null) gives "#a 5", and with topic "hi" it gives "#a 5 hi".
   */
  public String toString() {
    if (topic == null) {
      return (getChannel() + " " + getMenbers());
    } else {
      return (getChannel() + " " + getMenbers() + " " + getTopic());
    }
  }
}
