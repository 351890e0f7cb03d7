/*
 * Runnable that, every two minutes, reports timed-out session ids to the agent through
 * notifyTimeout. Other threads queue the ids into a synchronized list through addNotify. An id
 * whose report throws moves to a retry list, which is processed later in the same pass, so a first
 * failure gets one immediate retry. A list larger than maxAllowSessionIdNumber is emptied instead
 * of processed, optionally followed by System.gc(). The loop ends when the thread is interrupted
 * while sleeping.
 */
package com.calbedor.idm.interact.agent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 负责将超时的SessionId发送给服务器
 *
 */
class AsyncTimeoutNotifier implements Runnable {

    /**
     * 120000 ms, which is two minutes between passes.
     */
    private static final long SLEEP_MS = 1000 * 60 * 2;

	private static final Logger LOG = Logger.getLogger(AsyncTimeoutNotifier.class);
    
    private List timeoutedSessionIds;
    
    private List notifyFailedSessionIds;

    private int maxAllowSessionIdNumber;

    private boolean needGc;

    private IAgent agent;

    AsyncTimeoutNotifier(IAgent agent) {
        this.agent = agent;
        timeoutedSessionIds = Collections.synchronizedList(new LinkedList());
        notifyFailedSessionIds = Collections.synchronizedList(new LinkedList());
        // The cap comes from maxAllowAsyncSessionIdNumber, default 100000. A list holding 100001
        // ids is dropped entirely on the next pass, while one holding 100000 is still processed.
        maxAllowSessionIdNumber = agent.getPropertyAsInt("maxAllowAsyncSessionIdNumber", 100000);

        String strNeedGc = agent.getProperty("clearTimeoutedSession.gc", "false");
        // Read from clearTimeoutedSession.gc; parseBoolean treats anything other than true, in any
        // letter case, as false.
        needGc = Boolean.parseBoolean(strNeedGc);
    }

    public void run() {
        int size = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                size = timeoutedSessionIds.size();
                if(size<=maxAllowSessionIdNumber) {
                    // Working on an array snapshot lets addNotify keep adding during the pass; ids
                    // added after the snapshot wait for the next pass. Each id is removed before
                    // it is reported, so after a failure only the retry list still holds it.
                    Object[] timeoutedSessions = timeoutedSessionIds.toArray(
                            new String[0]);
                    for (int i = 0; i < timeoutedSessions.length; i++) {
                        String sessionId = null;
                        try {
                            sessionId = (String) timeoutedSessions[i];
                            timeoutedSessionIds.remove(sessionId);
                            if (sessionId != null) {
                                agent.notifyTimeout(sessionId);
                            } else {
                                LOG.warn("timeoutedSession(" + sessionId + ") is null.");
                            }
                        } catch (Exception e) {
                            LOG.warn("timeoutedSession(" + sessionId + ") notified timeout failed.", e);
                            notifyFailedSessionIds.add(sessionId);
                        }
                    }
                } else {
                    // Over the cap, every queued id is discarded without any notification.
                    synchronized (timeoutedSessionIds) {
                            timeoutedSessionIds.clear();
                    }
                	if(needGc) {
                		System.gc();
                	}
                	LOG.warn("timeoutedSessionIds size is bigger than maxAllowSessionIdNumber! So abandon all timeoutedSessionIds! " +
                            " timeoutedSessionIds size is: " + size + ", maxAllowSessionIdNumber is : " + maxAllowSessionIdNumber);
                }

                //process notifyFailedSessionIds
                size = notifyFailedSessionIds.size();
                if (size <= maxAllowSessionIdNumber) {
                    Object[] notifyFailedSessions = notifyFailedSessionIds
                            .toArray(new String[0]);
                    for (int i = 0; i < notifyFailedSessions.length; i++) {
                        String sessionId = null;
                        try {
                            sessionId = (String) notifyFailedSessions[i];
                            // Ids that fail here are added back after the snapshot was taken. They
                            // are retried on the next pass and keep being retried until they
                            // succeed or the list passes the cap.
                            notifyFailedSessionIds.remove(sessionId);
                            if (sessionId != null) {
                                agent.notifyTimeout(sessionId);
                            } else {
                                LOG.warn("notifyFailedSession(" + sessionId
                                        + ") is null.");
                            }
                        } catch (Exception e) {
                            LOG.warn("notifyFailedSession(" + sessionId
                                    + ") notified timeout failed.", e);
                            notifyFailedSessionIds.add(sessionId);
                        }
                    }
                } else {
                    notifyFailedSessionIds.clear();
                    LOG
                            .warn("notifyFailedSessionIds size is bigger than maxAllowSessionIdNumber! So abandon all notifyFailedSessionIds!  notifyFailedSessionIds size is: "
                                    + size
                                    + ", maxAllowSessionIdNumber is : "
                                    + maxAllowSessionIdNumber);
                    if(needGc) {
                        System.gc();
                        LOG.warn("do gc while clear notifyFailedSessionIds");
                    }
                }

                try{
                    // Interruption is acted on only here, where it ends the loop with break.
                    // Catching InterruptedException clears the flag that the while condition
                    // tests.
                    Thread.sleep(SLEEP_MS);
                }catch (InterruptedException e) {
                    LOG.info("notifyTimeoutThread interrupted..");
                    break;
                }
            } catch(Exception e) {
                LOG.error("error happen in AsyncTimeout Thread，timeoutedSession size: " + size, e);
            }
        }
        // After the loop both lists are set to null, so the getters return null once the thread
        // has finished.
        timeoutedSessionIds = null;
        notifyFailedSessionIds = null;
        LOG.info("notifyTimeoutThread finished.");
    }

    /**
     * Null and empty ids are ignored.
     */
    void addNotify(String sessionId) {
        if(sessionId == null || sessionId.length()==0) {
            return;
        }
        timeoutedSessionIds.add(sessionId);
    }
    
    /**
     * Returns the live synchronized list, not a copy; AgentV2 reads its size and clears it through
     * this getter.
     */
    public List getTimeoutedSessionIds() {
        return timeoutedSessionIds;
    }

    public List getNotifyFailedSessionIds() {
        return notifyFailedSessionIds;
    }

    public int getMaxAllowSessionIdNumber() {
        return maxAllowSessionIdNumber;
    }
}
