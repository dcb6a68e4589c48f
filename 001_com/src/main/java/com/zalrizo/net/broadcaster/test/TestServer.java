package com.zalrizo.net.broadcaster.test;

import com.zalrizo.net.broadcaster.Broadcaster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console server that broadcasts on port 54200 on all interfaces until "exit" is typed.
 */
public class TestServer
{
    public static BufferedReader Reader_ = new BufferedReader(new InputStreamReader(System.in));
    
    public static void main(final String[] args) throws InterruptedException, IOException
    {
        final Broadcaster broadcaster = new Broadcaster("0.0.0.0", 54200);
        // Starts empty so the prompt is always shown at least once.
        String s = "";
        while (s != null && !"exit".equals(s))
        {
            System.out.println("Enter \"exit\" to stop server");
            s = Reader_.readLine();
        }
        // Reached after "exit" or the end of input is read; an IOException from readLine skips
        // this close.
        broadcaster.close();
    }
}
