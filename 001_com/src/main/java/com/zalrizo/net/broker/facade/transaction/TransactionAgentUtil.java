package com.zalrizo.net.broker.facade.transaction;

import com.zalrizo.net.broker.link.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TransactionAgentUtil
{

    /**
     * Send a message and wait for one answer.
     * @param agent transaction agent not null
     * @param tosend the message to send, not null
     * @return the answer, or null if none was collected
     * @throws InterruptedException if waiting for answer is interrupted
     * @throws IOException if sending fails
     */
    public static Message transact(ITransactionAgent agent, Message tosend) throws IOException, InterruptedException
    {
        // Capacity 1 matches the single expected answer.
        List<Message> answer = new ArrayList<Message>(1);
        agent.transact(tosend, answer, 1);
        // The agent may add null on timeout, so a null first entry is returned as null too.
        return answer.isEmpty() ? null : answer.get(0);
    }
}
