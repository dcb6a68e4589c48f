package com.zalrizo.net.broker.facade.transaction;

import com.zalrizo.net.broker.link.Message;

import java.io.IOException;
import java.util.Collection;

/**
 * A transaction is a sending a message with correlation header, 
 * and a fixed number of answers from remote host with matching correlation header.
 */
public interface ITransactionAgent
{
    /**
     * 
     * @param tosend message to send to the remote host
     * @param result collection the answers are added to
     * @param answersExpected number of answers to wait for
     * @return the list filled with at most answersExpected entries
     */
    <L extends Collection<? super Message>> L transact(Message tosend, L result, int answersExpected) throws IOException, InterruptedException;
}
