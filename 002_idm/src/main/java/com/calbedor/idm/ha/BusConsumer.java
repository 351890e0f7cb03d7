package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.blocks.NotificationBus;

/**
 * This class uses a JavaGroups <code>NotificationBus</code> to send serialized
 * cluster messages to the cluster.
 */
public class BusConsumer implements NotificationBus.Consumer {
	/*
     * Logger
     */
    private static final Logger LOG = Logger.getLogger(BusConsumer.class);

    /*
     * Constants
     */
    /* Template constants for JavaGroups properties */
    private static final String DEFAULT_CHANNEL_PROPERTIES_PRE = "UDP(mcast_addr=";
    /**
     * Joined between the multicast address and the port when DEFAULT_PROPERTIES is built.
     */
    private static final String DEFAULT_CHANNEL_PROPERTIES_PORT = ";mcast_port=";
    /**
     * Protocol stack that follows the port. Colons separate JGroups protocol layers, listed bottom
     * first with the UDP transport lowest.
     */
    private static final String DEFAULT_CHANNEL_PROPERTIES_POST = ";ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):" +
                                                                  "PING(timeout=2000;num_initial_members=3):" +
                                                                  "MERGE2(min_interval=5000;max_interval=10000):" +
                                                                  "FD_SOCK:" +
                                                                  "VERIFY_SUSPECT(timeout=1500):" +
                                                                  "pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800;max_xmit_size=8192):" +
                                                                  "UNICAST(timeout=300,600,1200,2400):" +
                                                                  "pbcast.STABLE(desired_avg_gossip=20000):" +
                                                                  "FRAG(frag_size=8096;down_thread=false;up_thread=false):" +
                                                                  "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=true)";
    /* Initial multicast address and port for the default properties */
    private static String DEFAULT_MULTICAST_IP = "231.12.21.133";
    private static String DEFAULT_PORT = "45576";
    /**
     * Default JavaGroups properties for the cluster:
     *
     * UDP - the transport protocol (UDP uses IP multicast for sending messages
     * to all members of a group and UDP datagrams are unreliable). Other transports
     * include TCP and JMS.
     *
     * PING - is used to discover initial members:
     * when a node wants to join a group, it multicasts a discovery request;
     * existing members will respond to this multicast.
     *
     * MERGE2 - when network partitions occur, multiple coordinators emerge for the
     * same cluster. This protocol periodically asks the coordinators if there are
     * other coordinators for the group. The coordinator(s) of lower rank are
     * responsible to initiate a merge process.
     *
     * FD_SOCK - failuredetection is based on a ring of TCP sockets created between
     * all group members. Each member in a group connects to its neighbour. Member
     * B connects to member C, C connects to D. The last member connects to the
     * first, ie. the membership is a <em>ring</em>. A failure detection
     * protocol is present in each member. It is used by all other members
     * for monitoring that all cluster members are up.
     *
     * VERIFY_SUSPECT - verifies the failure detection from FD_SOCK via UDP pings
     * or messages. The FD protocol multicasts I-am you-suspect messages. Usually
     * follows either FD (ping-style) or FD_SOCK (ring-style).
     *
     * pbcast.NAK - negative acknowledgment is an ack-based scheme where each
     * message sent has a sequence number; receivers deliver messages ordered
     * according to sequence numbers.
     *
     * UNICAST - point-to-point (or point-to-multipoint) communication with
     * ACK-based unicast messages; each message is ack'd
     *
     * pbcast.STABLE - sends a stability vector periodically to solicit
     * messages that have been stably received at other members. If all members
     * determine a message is stable (has been received by all members), a
     * garbage collection phase asks all members to discard these messages.
     * This allows messages to be garbage collected from the retransmission
     * buffer.
     *
     * FRAG - performs fragmentation of large messages. FRAG breaks large messages
     * up into smaller fragments and sends these fragments
     * reliably (using NAK, UNICAST etc.) to the receiver, which re-assembles
     * them into the original message and delivers it to the application.
     *
     * pbcast.GMS - group membership service is responsible for application-level
     * view changes. When membership changes, the change is detected by every
     * node in the cluster. GMS is required by most other protocols for correct
     * functioning.
     */
    private static final String DEFAULT_PROPERTIES =
            new StringBuilder(DEFAULT_CHANNEL_PROPERTIES_PRE)
            .append(DEFAULT_MULTICAST_IP)
            .append(DEFAULT_CHANNEL_PROPERTIES_PORT).append(DEFAULT_PORT)
            .append(DEFAULT_CHANNEL_PROPERTIES_POST).toString();

    /*
     * Private fields
     */
    /** The JavaGroups Notification Bus */
    private NotificationBus bus;
	
	/** The cluster that receives the notifications of the bus */
    private ISSOCluster cluster;

	/**
     * Starts the bus, registers this instance as the consumer for the bus <code>bus</code>.
     * @param busName the name of the bus
     * @param properties the configuration for the bus
     * @param cluster a cluster
     * @throws Exception if there was a problem starting the bus.
     */
    public synchronized void start(String busName, String properties, ISSOCluster cluster) throws Exception {
    	// Set before the bus starts because membership and message callbacks are forwarded to
    	// cluster as soon as this consumer is registered.
    	this.cluster = cluster;
    	
    	// If startBus throws, cluster stays assigned but bus keeps its previous value.
    	bus = startBus(busName, properties);
    }

	/**
     * Starts the bus, sets channel option 3 to false and sets the message
     * consumer to this class instance.
     * @param busName the name of the bus
     * @param properties the configuration for the bus, the default properties are used if empty
     * @throws Exception if there was a problem starting the bus.
     */
    protected NotificationBus startBus(String busName, String properties) throws Exception {
    	// Null and empty both fall back to the defaults; a whitespace-only string is used as
    	// given.
    	if (properties == null || properties.length() == 0) {
    		LOG.info(new StringBuilder("properties of bus [").append(busName).append("] empty, using default properties!").toString());
    		properties = DEFAULT_PROPERTIES;
    	}
        LOG.info(new StringBuilder("Starting JGroups NotificationBus [").append(busName).append("] with properties:  ").append(properties).toString());
        NotificationBus bus = new NotificationBus(busName, properties);
        // Now start it
        bus.start();
        bus.getChannel().setOpt(3, new Boolean(false));
        // Register this instance as the consumer
        bus.setConsumer(this);
        LOG.info(new StringBuilder("JGroups NotificationBus [").append(busName).append("] started successfully on address ").append(bus.getLocalAddress()).toString());
        return bus;
    }

    
    /**
     * Shuts down the bus.
     */
    public synchronized void stop() {
        LOG.info("JavaGroups shutting down...");
        // If start never ran, bus is null and stopBus only logs a warning.
        stopBus(bus);
        LOG.info("JavaGroups shutdown complete.");
    }
    
    /**
     * Stops the given notification bus.
     * @param bus the bus to stop.
     */
    protected void stopBus(NotificationBus bus) {
        // A null bus is reported as a warning rather than thrown.
        if(bus != null) {
            bus.stop();
            bus = null;
        } else {
            LOG.warn("Notification bus wasn't initialized or finialize was invoked before!");
        }
    }


    /**
     * Implements the NotificationBus.Consumer interface.<br/>
     * Passes received <code>ClusterMessage</code>s to the cluster; any other
     * message is logged and ignored.
     *
     * @param serializable the remote serializedMessage as a <code>ClusterMessage</code>
     */
    public void handleNotification(Serializable serializable) {
		// Anything that is not a ClusterMessage, including null, is logged at error level and
		// dropped, never reaching the cluster.
		if (!(serializable instanceof ClusterMessage)) {
			LOG.error(
					new StringBuilder("An unknown cluster notification message received, so ignored it: ").append(serializable).toString()
				);
			return;
		}
		
		// Requires start to have set cluster beforehand.
		cluster.receiveNotification((ClusterMessage)serializable);
	}
	
    /* (non-Javadoc)
     * Method exists to implement NotificationBus.Consumer interface.<br/>
     * See docs on {@link NotificationBus.Consumer}
     */
    public Serializable getCache() {
        // No state is offered to joining members; this consumer always returns null.
        return null;
    }

    /**
     * Implements the NotificationBus.Consumer interface.<br/>
     * Invoked when a new member has joined the cluster.
     *
     * @see NotificationBus.Consumer
	 * @param address the address
     */
    public void memberJoined(Address address) {
        // The level check avoids building the message when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(
                new StringBuilder("A new member at address '").append(address)
                .append("' has joined the cluster").toString() );
        }
        
        // Pass the join notification to cluster. 
        cluster.memberJoined(address);
    }

    /**
     * Implements the NotificationBus.Consumer interface.<br/>
     * Invoked when a member has left the cluster.
     *
     * @see NotificationBus.Consumer
     * @param address the address of the node that left
     */
    public void memberLeft(Address address) {
        if (LOG.isInfoEnabled()) {
            LOG.info(
                new StringBuilder("Member at address '")
                .append(address)
                .append("' left the cluster").toString() );
        }

        // Pass the leave notification to cluster. 
        cluster.memberLeft(address);
    }

	public boolean hasMembers() {
		// Reads the channel's current view; bus must already be started.
		if (bus.getChannel().getView().getMembers().size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public String getClusterName() {
		return bus.getChannel().getClusterName();
	}
	
	@Override
	public String toString() {
        // The capacity of 200 is only a sizing hint. Output looks like
        // "ClusterName=x;hasMembers=true;member[0]:a;localAddress=a".
        StringBuffer buffer = new StringBuffer(200);
        buffer.append("ClusterName=").append(getClusterName());
        buffer.append(";hasMembers=").append(hasMembers());
        if (hasMembers()) {
        	// Members are listed from bus.getMembership, while hasMembers checks the channel view.
        	Vector members = bus.getMembership();
        	for (int i = 0; i < members.size(); i++) {
        		buffer.append(
        	            new StringBuilder(";member[").append(i).append("]:")
        	            .append(members.get(i).toString())
        	            .toString() );
        	}
        }
        buffer.append(";localAddress=").append(bus.getLocalAddress());
        
        return buffer.toString();
    }
	
	/**
	 * Send message to all nodes in cluster.
	 * @param message
	 */
	public void sendNotification(ClusterMessage message) {
		// Multicasts to every member; requires start to have run.
		bus.sendNotification(message);
	}
	
	/**
	 * Get the NotificationBus
	 * 
	 * @return the cluster's notification bus.
	 */
	public NotificationBus getNotificationBus(){
		// Same field as getBus; null before start.
		return this.bus;
	}
	
	/**
	 * @return the cluster's notification bus.
	 */
	public NotificationBus getBus() {
		return this.bus;
	}
	
	/**
	 * Send a ClusterMessage to a specific node of cluster
	 * 
	 * @param message ClusterMessage 
	 * @param address target address
	 */
	public void sendNotification(ClusterMessage message, Address address) {
		LOG.info(
				new StringBuilder("message(").append(message)
				.append(") sent to address:").append(address).toString() );
		// The bus takes the address first, then the message, which is the reverse of this method's
		// parameter order.
		bus.sendNotification(address, message);
	}
	
	public ISSOCluster getCluster() {
		return cluster;
	}
}
