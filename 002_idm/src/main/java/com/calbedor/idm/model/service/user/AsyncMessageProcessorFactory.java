package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.Message;
import com.calbedor.idm.data.bo.MessageData;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 异步的msgProcessor
 */
public class AsyncMessageProcessorFactory {

	private static final Logger logger = Logger.getLogger(AsyncMessageProcessorFactory.class);

	/**
	 * Worker that repeatedly drains queued records using the same processor and adapter as its
	 * wrapper, pausing sleepTime milliseconds between passes.
	 */
	static class MessageThread extends Thread {
		private IMessageProcessor syncMessageProcessor;
		private IMessageDataAdapter messageDataAdapter;
		private long sleepTime;

		public MessageThread(IMessageProcessor syncMessageProcessor, IMessageDataAdapter messageDataAdapter, long sleepTime) {
			this.syncMessageProcessor = syncMessageProcessor;
			this.messageDataAdapter = messageDataAdapter;
			this.sleepTime = sleepTime;
		}

		/**
		 * One pass over the loaded records. If loading fails, the whole pass is abandoned, and
		 * each record is then handled independently so that one bad record does not stop the
		 * others.
		 */
		private void runInternal() {
			List<MessageData> messageDatas;
			try {
				messageDatas = messageDataAdapter.load();
			} catch (Throwable e) {
				logger.error("load MessageDatas error.", e);
				return;
			}
			for (MessageData messageData : messageDatas) {
				List<Message> messages;

				try {
					messages = syncMessageProcessor.batchParse(messageData.getContent());
				} catch (Throwable e) {
					logger.error("batchParse message content error, messageData[" + messageData + "]", e);
					// A record whose content cannot be parsed is marked "fail" and written back,
					// then the loop moves on to the next record.
					messageData.setStatus("fail");
					try {
						messageDataAdapter.update(messageData);
					} catch (Throwable e1) {
						logger.error("update messageData error, messageData[" + messageData + "]", e);
					}
					continue;
				}
				// result starts true and is ANDed with each message's outcome, and an exception
				// counts as false. Example: outcomes true, true, exception give "fail", while an
				// empty message list gives "success".
				boolean result = true;
				for (Message message : messages) {
					boolean singleResult = false;
					try {
						singleResult = syncMessageProcessor.process(message);
					} catch (Throwable e) {
						logger.error("process message error, message[" + message + "]", e);
					}
					// Processing continues after a failure, so every message in the record is
					// attempted.
					result = result && singleResult;
				}
				messageData.setStatus(result ? "success" : "fail");
				try {
					messageDataAdapter.update(messageData);
				} catch (Throwable e) {
					logger.error("update messageData error, messageData[" + messageData + "]", e);
				}
			}
		}

		@Override
		public void run() {
			// The sleep comes before each pass, so the first pass runs only after sleepTime
			// milliseconds.
			while (!isInterrupted()) {

				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
					logger.error("Thread is Interrupted.", e);
				} catch (Throwable t) {
					logger.error("Thread sleep error.", t);
				}

				// Errors escaping a pass are logged so the loop goes on to the next cycle.
				try {
					runInternal();
				} catch (Throwable t) {
					logger.error("run processor[" + syncMessageProcessor.getName() + "] Internal error.", t);
				}
			}
		}
	}

	/**
	 * 生成线程
	 * @param syncMessageProcessor
	 * @param messageDataAdapter
	 * @param sleepTime
	 * @return
	 */
	private static MessageThread buildMessageThread(IMessageProcessor syncMessageProcessor, IMessageDataAdapter messageDataAdapter, long sleepTime) {
		MessageThread messageThread = new MessageThread(syncMessageProcessor, messageDataAdapter, sleepTime);
		// For example, a processor named "User" gives the thread name "AsyncUserThread".
		messageThread.setName("Async" + syncMessageProcessor.getName() + "Thread");
		return messageThread;
	}

	static class AsyncMessageProcessor implements IMessageProcessor {

		private IMessageProcessor syncMessageProcessor;
		private IMessageDataAdapter messageDataAdapter;
		private MessageThread messageThread;

		/**
		 * 
		 * @param syncMessageProcessor
		 *            同步处理的
		 * @param messageDataAdapter
		 *            存取队列的
		 * @param sleepTime
		 *            处理间隔时间
		 */
		public AsyncMessageProcessor(IMessageProcessor syncMessageProcessor, IMessageDataAdapter messageDataAdapter,
				long sleepTime) {
			this.syncMessageProcessor = syncMessageProcessor;
			this.messageDataAdapter = messageDataAdapter;
			// The thread is built here but not started, and start launches it.
			this.messageThread = buildMessageThread(syncMessageProcessor, messageDataAdapter, sleepTime);
		}

		@Override
		public Message parse(HttpServletRequest httpReq, HttpServletResponse rep) throws IdMException {
			return syncMessageProcessor.parse(httpReq, rep);
		}

		/**
		 * 
		 * 处理接受到的消息：保存到队列，由后台线程处理
		 * @param content
		 */
		@Override
		public void handleMessages(String content) throws IdMException {
			// 保存到队列
			MessageData messageData = new MessageData();
			messageData.setContent(content);
			messageData.setProcessor(syncMessageProcessor.getName());
			// The content is only saved here. Parsing and processing happen later on the
			// background thread.
			messageData.setStatus("todo");
			messageDataAdapter.save(messageData);
		}

		@Override
		public List<Message> batchParse(String content) throws IdMException {
			return syncMessageProcessor.batchParse(content);
		}

		@Override
		public Message parse(String content) throws IdMException {
			return syncMessageProcessor.parse(content);
		}

		@Override
		public String getName() {
			return syncMessageProcessor.getName();
		}

		@Override
		public void start(IDSContext idsCtx) throws IdMException {
			syncMessageProcessor.start(idsCtx);
			logger.info("AsyncMessageProcessor [" + this.getName() + "]  start .");
			// The wrapped processor is started first, so it is ready before the thread calls
			// batchParse and process. Calling start twice would make Thread.start throw
			// IllegalThreadStateException.
			messageThread.start();
		}

		@Override
		public boolean process(Message message) throws IdMException {
			return syncMessageProcessor.process(message);
		}
	}

	/**
	 * @param syncMessageProcessor
	 * @param messageDataAdapter
	 * @param sleepTime 睡眠时间，毫秒
	 * @return
	 */
	public static IMessageProcessor buildAsyncMessageProcessor(IMessageProcessor syncMessageProcessor, IMessageDataAdapter messageDataAdapter,
			long sleepTime) {
		// Public entry point. It returns the wrapper as a plain IMessageProcessor, so callers use
		// it like the synchronous one.
		return new AsyncMessageProcessor(syncMessageProcessor, messageDataAdapter, sleepTime);
	}
}
