/*
 * Console chat client for manual testing. It opens a notification client to localhost port 54200
 * through a ClientDispatchingThread and prints each incoming message with its sender. It then
 * reads a client id and sends every further input line to "all" until "exit" or end of input.
 */
package com.zalrizo.net.broadcaster.test;

import com.zalrizo.net.broadcaster.Client;
import com.zalrizo.net.broadcaster.ClientDispatchingThread;
import com.zalrizo.net.broadcaster.IChannel;
import com.zalrizo.net.broadcaster.IMessageListener;
import com.zalrizo.net.broadcaster.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestClient
{
    public static BufferedReader Reader_ = new BufferedReader(new InputStreamReader(System.in));
    
    public static void main(final String[] args) throws InterruptedException, IOException
    {
        final ClientDispatchingThread cdt = new ClientDispatchingThread();
        final Client client = cdt.createNotificationClient("localhost", 54200, new IMessageListener()
        {
            @Override
            public void onMessage(final Message msg)
            {
                System.out.println("Message from " + msg.getFrom() + ": " + msg.getText());
            }
            
            @Override
            public void onClosed(final IChannel channel)
            {
                System.out.println("Connection is closed");
                // Ends the whole process with status 1 as soon as the connection closes, even
                // while main is blocked reading input.
                System.exit(1);
            }
        });
        System.out.println("Enter client id:");
        final String clientId = Reader_.readLine();
        System.out.println("Enter some text or \"exit\"");
        String s;
        // The loop also ends when readLine returns null at end of input.
        while ((s = Reader_.readLine()) != null && !"exit".equals(s))
        {
            client.sendMessage(clientId, "all", s);
        }
        
        // The client is closed before the dispatching thread that created it.
        client.close();
        cdt.close();
    }
}
