/*
 * Keeps statistics for one message class: how many messages were sent, received and dispatched,
 * and the longest dispatch time. The cluster's statistics code calls the package-private inc
 * methods, and the getters expose the totals. Each counter restarts at 1 after reaching
 * Long.MAX_VALUE, and a separate field counts those restarts.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;

import org.jfree.util.Log;

public class MessageCount
{
	private long receivedCount;

	private long receivedCountRecycleTimes;

	private String messageClassName;

	private long sentCount;

	private long sentCountRecycleTimes;

	private long dispatchedCount;

	private long dispatchedCountRecycleTimes;
	
	private long maxDuration;
	
	/**
	 * Dispatches that take longer than this many milliseconds are logged; it is 200 unless the
	 * three-argument constructor sets it.
	 */
	private long durationThreshold=200;

	private String[] lastestDispatchedMessages;

	private int lastestDispatchedMessageIndex = 0;

	private String[] lastestReceivedMessages;

	private int lastestReceivedMessageIndex = 0;

	private static final int DEFAULT_MESSAGE_QUEUE_SIZE = 10;
	
	/**
	 * The text of received messages is kept only when this is at least 10; the one-argument
	 * constructor passes 9, so it is not kept.
	 */
	private int debugLevel;
	
	MessageCount(String messageClassName,long durationThreshold,int debugLevel)
	{
		this.messageClassName = messageClassName;
		this.durationThreshold=durationThreshold;
		lastestDispatchedMessages = new String[DEFAULT_MESSAGE_QUEUE_SIZE];
		lastestDispatchedMessageIndex = 0;
		lastestReceivedMessages = new String[DEFAULT_MESSAGE_QUEUE_SIZE];
		lastestReceivedMessageIndex = 0;
		this.debugLevel=debugLevel;
	}
	MessageCount(String messageClassName)
	{
		this(messageClassName, 200,9);
	}

	/**
	 * Example: at Long.MAX_VALUE, the next call sets receivedCount to 1 and adds 1 to
	 * receivedCountRecycleTimes.
	 */
	void incReceived(ClusterMessage message) 
	{
		if (this.receivedCount == Long.MAX_VALUE)
		{
			this.receivedCount = 1L;
			this.receivedCountRecycleTimes += 1L;
		}
		else 
		{
			this.receivedCount += 1L;
		}
		if(debugLevel>=10)
		{
			lastestReceivedMessageIndex = (this.lastestReceivedMessageIndex++ / 10);
			this.lastestReceivedMessages[lastestReceivedMessageIndex] = message
					.toString();
		}
	}

	/**
	 * Example with the default threshold of 200: a 250 ms dispatch is logged and becomes
	 * maxDuration if it is the largest so far.
	 */
	void incDispatch(long duration, ClusterMessage message)
	{
		if(duration>maxDuration)
		{
			maxDuration=duration;
		}
		if(duration>durationThreshold)
		{
			Log.info(new StringBuilder().append("Message:").append(message).
					append(",duration:").append(duration).toString());
		}
		if (this.dispatchedCount == Long.MAX_VALUE) 
		{
			this.dispatchedCount = 1L;
			this.dispatchedCountRecycleTimes += 1L;
		} 
		else
		{
			this.dispatchedCount += 1L;
		}
		lastestDispatchedMessageIndex = (this.lastestDispatchedMessageIndex++ / 10);
		this.lastestDispatchedMessages[lastestDispatchedMessageIndex] = new StringBuilder(
				String.valueOf(duration)).append("|").append(
				message.toString()).toString();
	}

	void incSent() 
	{
		if (this.sentCount == Long.MAX_VALUE) 
		{
			this.sentCount = 1L;
			this.sentCountRecycleTimes += 1L;
		} 
		else 
		{
			this.sentCount += 1L;
		}
	}

	public long getReceivedCount() 
	{
		return this.receivedCount;
	}

	public long getReceivedCountRecycleTimes() 
	{
		return this.receivedCountRecycleTimes;
	}

	public String getMessageClassName() 
	{
		return this.messageClassName;
	}

	public long getSentCount() 
	{
		return this.sentCount;
	}

	public long getSentCountRecycleTimes() 
	{
		return this.sentCountRecycleTimes;
	}

	public long getDispatchedCount()
	{
		return this.dispatchedCount;
	}

	public long getDispatchedCountRecycleTimes() 
	{
		return this.dispatchedCountRecycleTimes;
	}
	
	public long getMaxDuration()
	{
		return maxDuration;
	}

	public String[] getLastestDispatchedMessages() 
	{
		return this.lastestDispatchedMessages;
	}
}
