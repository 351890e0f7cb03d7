/*
 * Keeps a pool of nSocket ClientTransfer connections to the identity server and sends each request
 * over the next one in round-robin order. The hooks depend on each other in order:
 * onLoadProperties allocates the array, onStart creates, initializes and starts a thread for each
 * client, and onStop closes them. doTransfer asks dispatch for a client, checks that its socket is
 * alive, and wraps the raw reply bytes in a TransferResult.
 */
package com.calbedor.idm.interact.agent;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *
 * <p>Title: TRS Identity Server Agent </p>
 *
 * <p>Description: 作为客户端连接服务端、收发服务器传回的SSO Session ID</p>
 *
 */
public class Agent extends AgentBase
{
    private final static Logger LOG = Logger.getLogger(Agent.class);
    /**
     * Index of the next client to hand out, kept in the range 0 to nSocket-1 by dispatch.
     */
    private int iCurSocket;
    private ClientTransfer[] clients;

    @Override
    protected void onStop()
    {
        // Expects every slot to have been filled by onStart.
        for(int i = 0; i < nSocket; i++)
        {
            this.clients[i].close();
        }
    }

    /*
     * 处理指定的请求
     */
    @Override
    protected TransferResult doTransfer(byte[] request)
            throws IOException
    {
        IClientTransfer client = dispatch();
        if(client == null)
        {
            throw new IOException("client by dispatch() is null!");
        }

        // Only the chosen client is checked. A dead socket fails this request rather than moving
        // on to another client.
        if(!client.isSocketAlive())
        {
            throw new IOException("The Socket(Agent to IDS) not alive!");
        }

        byte[] bytes = client.getResponse(request);

        TransferResult tr = new TransferResult();
        tr.setBytes(bytes);
        return tr;
    }

    @Override
    protected TransferResult doTransfer(byte[] request, String nodeKey)
            throws IOException
    {
        // The node key is ignored, so every request goes through the same round-robin pool.
        return doTransfer(request);
    }

    private IClientTransfer dispatch()
    {
        IClientTransfer cli = null;
        try
        {
            // A RuntimeException here, such as an index out of range, makes dispatch fall back to
            // the first client.
            cli = this.clients[iCurSocket];
        }
        catch(RuntimeException e)
        {
            LOG.warn("dispatch clients fail! try to use clients[0]. " + e);
            cli = this.clients[0];
        }
        if(cli == null)
        {
            LOG.warn("dispatched client is null! (iCurSocket, nSocket)=" + iCurSocket
                        + ", " + nSocket);
        }
        // The increment and the modulo run together under the lock so the index always wraps. With
        // nSocket=3 the index goes 0, 1, 2, 0.
        synchronized(this)
        {
            iCurSocket++;
            iCurSocket %= nSocket;
        }

        return cli;
    }

    @Override
    protected void onLoadProperties()
    {
        // The array size is fixed here; onStart fills it, so it must run first.
        this.clients = new ClientTransfer[this.nSocket];
    }

    public Agent(String coAppName, String host, int port)
    {
        super(coAppName, host, port);
    }

    public Agent(String cfgFile)
    {
        super(cfgFile);
    }

    @Override
    protected void onStart()
    {
        for(int i = 0; i < nSocket; i++)
        {
            // Each slot is created before init, so the slot is non-null even if init throws.
            clients[i] = new ClientTransfer(host, port, agentName, serverInfo, props);
            try
            {
                // 初始化Socket
                clients[i].init();
                //初始化全局url
                getGlobalLoginUrl();
            }
            catch(Exception e)
            {
                LOG.error("client[" + i + "].init() fail! (host,port)=" + host + "," +
                          port, e);
            }
            finally
            {
                // 无论init()是否成功，都启动该client的线程
                Thread t = new Thread(clients[i]);
                // ClientTransfer is run as a Runnable on its own thread.
                t.start();
            }
        }
    }

    @Override
    public IClientTransfer createClientTransfer()
    {
        // Returns a fresh instance that is neither placed in the pool nor initialized here.
        return new ClientTransfer(host, port, this.agentName, this.serverInfo, this.props);
    }

    @Override
    public boolean isSocketAlive()
    {
        boolean isSocketAlive = false;
        // Reports true as soon as any single client has a live socket.
        for(int i = 0; i < nSocket; i++)
        {
            if(clients[i].isSocketAlive())
            {
                isSocketAlive = true;
                break;
            }
        }
        return isSocketAlive;
    }

    @Override
    protected IClientTransfer[] createAllClientTransfers()
    {
        // Builds a new array that is separate from the pool field; these clients are not
        // initialized or started.
        IClientTransfer[] clients = new ClientTransfer[nSocket];
        for(int i = 0; i < nSocket; i++)
        {
            clients[i] = new ClientTransfer(host, port, this.agentName, this.serverInfo, this.props);
        }
        return clients;
    }

    public static Agent getSingleton()
    {
        // Always throws, directing callers to AgentFactory.getInstance instead.
        throw new UnsupportedOperationException(
                "Should use " + AgentFactory.class.getName() +
                ".getInstance() to obtain IAgent instance,this agent version not lower than 3028!");
    }

}
