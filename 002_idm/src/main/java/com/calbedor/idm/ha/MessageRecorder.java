/*
 * Tallies the messages passing one point: their count, their total bytes as reported by sizeof,
 * the time of the latest one, and a "time|message" text of recent messages.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;

public class MessageRecorder
{
  private long messages;
  private long messagesRecycleTimes;
  private long bytes;
  private long lastestTime;
  private String[] lastestMessages;
  private int lastestMessagesIndex;
  private static final int DEFAULT_MESSAGE_QUEUE_SIZE = 10;

  public long getMessages()
  {
    return this.messages;
  }

  public long getMessagesRecycleTimes()
  {
    return this.messagesRecycleTimes;
  }

  public long getBytes()
  {
    return this.bytes;
  }

  public long getLastestTime()
  {
    return this.lastestTime;
  }

  public String[] getLastestMessages()
  {
    return this.lastestMessages;
  }

  public int getLastestMessagesIndex() {
    return this.lastestMessagesIndex;
  }

  public MessageRecorder()
  {
    this.lastestMessages = new String[10];

    this.bytes = 0L;
    this.messages = 0L;
    // -1 means nothing has been recorded yet.
    this.lastestTime = -1L;
    this.messagesRecycleTimes = 0L;
    this.lastestMessagesIndex = 0;
  }

  public void record(ClusterMessage message)
  {
    // The count restarts at 0 after reaching Integer.MAX_VALUE and adds 1 to messagesRecycleTimes,
    // so it always fits the int casts its callers make.
    if (this.messages == 2147483647L) {
      this.messages = 0L;
      this.messagesRecycleTimes += 1L;
    } else {
      this.messages += 1L;
    }
    this.lastestTime = System.currentTimeMillis();
    this.bytes += message.sizeof();
    this.lastestMessagesIndex = (this.lastestMessagesIndex++ / 10);
    this.lastestMessages[this.lastestMessagesIndex] = new StringBuilder(String.valueOf(this.lastestTime))
      .append("|").append(message).toString();
  }
}
