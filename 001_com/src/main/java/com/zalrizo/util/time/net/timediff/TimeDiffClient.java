/*
 * Sends this machine's clock to a server so the server can log the offset between the two clocks.
 * Settings come from system properties through TimeDiffConfig. run() connects to
 * serverAddress:port, writes System.currentTimeMillis() as an 8-byte long every periodMillis, and
 * reconnects after failures. The socket is published in socketHolder under its lock, so
 * interrupt(), called from another thread, can set the stop flag and close it. main starts the
 * thread, waits for console input, then calls interrupt() and join().
 */
package com.zalrizo.util.time.net.timediff;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client side: just sends its local time periodically to the server.
 */
public class TimeDiffClient
    extends Thread
{
	private final String serverAddress;
	private final int port;
	private final int periodMillis;

    // Threading...
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * One-slot holder that is both the lock and the shared reference, so interrupt() can close
     * whichever socket run() opened most recently.
     */
    private final Socket[] socketHolder = new Socket[] { null };

    public TimeDiffClient()
    {
        TimeDiffConfig cfg = new TimeDiffConfig(System.getProperties());
        this.serverAddress = cfg.getServerAddress();
        // TimeDiffConfig returns an empty string when the property is absent, so a client started
        // without -DserverAddress fails here rather than inside the connect loop.
        if (this.serverAddress == null || this.serverAddress.isEmpty())
            throw new IllegalArgumentException("-DserverAddress must be specified.");

        this.port = cfg.getPort();
        this.periodMillis = cfg.getPeriodMillis();

        this.setName(this.serverAddress + ":" + this.port + " client");
    }


    @Override
    public void interrupt()
    {
        super.interrupt();

        this.stopped.set(true);

        // Closing the socket breaks a blocked write in run(); the resulting exception is not
        // logged because stopped is already true.
        synchronized (this.socketHolder)
        {
            TimeDiffUtils.close(this.socketHolder[0]);
        }
    }


    @Override
    public void run()
    {
        while (!this.stopped.get())
        {
            try
            {
                TimeDiffLogger.log("Trying to connected to: ", this.serverAddress, ":", this.port);

                Socket socket = new Socket(this.serverAddress, this.port);
                synchronized (this.socketHolder) { this.socketHolder[0] = socket;}

                TimeDiffLogger.log("Connected to: ", socket);

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (!this.stopped.get())
                {
                    long localTimeMillis = System.currentTimeMillis();

                    // writeLong sends the value as 8 big-endian bytes, matching readLong on the
                    // server; flush is needed because the buffered stream would otherwise hold the
                    // bytes back.
                    dos.writeLong(localTimeMillis);
                    dos.flush();

                    TimeDiffLogger.log("Sent: ", localTimeMillis, " (",
                        TimeDiffDateFormatter.formatTimemillis(localTimeMillis), ")");

                    Thread.sleep(periodMillis);
                }
            }
            catch (ConnectException cex)
            {
                // The server is not reachable, so wait one period before the outer loop retries
                // the connection; a down server is then polled every periodMillis.
                try
                {
                    Thread.sleep(periodMillis);
                }
                catch (InterruptedException e)
                {
                    // Ignore.
                }
            }
            catch (Throwable t)
            {
                // End of stream, and anything thrown after a stop request, are expected ways out
                // and are not logged; the outer loop then reconnects unless stopped.
                if (!this.stopped.get() && ! (t instanceof EOFException))
                    TimeDiffLogger.log(t);
            }
            finally
            {
                synchronized (this.socketHolder) { TimeDiffUtils.close(this.socketHolder[0]); }
            }
        }
    }


    public static void main(String[] args) throws Exception
    {
        TimeDiffClient client = new TimeDiffClient();
        client.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("Type <exit> to stop.");
        // "exit" in any letter case, or the end of input, ends input; join then waits for run() to finish.
        String line;
        while ((line = br.readLine()) != null && ! "exit".equalsIgnoreCase(line))
        {
            // Do nothing
        }


        client.interrupt();
        client.join();
    }
}
