package com.zalrizo.net.broker.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A message of the communication broker: a list of lines. Line 0 is the target address, line 1
 * the origin address and the rest is the body.
 * <p>
 * An address is a chain of names joined by {@link #SEPARATOR}: the first name is the base (the
 * servant or the forwarder to go through), the last one may be a correlation that tells replies
 * apart. A reply goes from the request's target back to its origin; an error reply has
 * {@link #ERROR_MARK} at the end of its origin, where forwarders prepending their ids leave it.
 */
public class Message implements Iterable<String>
{
    public static final char SEPARATOR = '/';
    public static final String ERROR_MARK = "!";

    private static final int TARGET = 0;
    private static final int ORIGIN = 1;
    private static final int BODY = 2;

    private final ArrayList<String> lines;

    public Message()
    {
        this.lines = new ArrayList<String>();
    }

    public Message(String target, String origin)
    {
        this();
        this.lines.add(target);
        this.lines.add(origin);
    }

    /* --------- addresses ----------------------------*/

    public static String join(String first, String rest)
    {
        // Nothing checks the parts; e.g. join("fwd", "svc/42") gives "fwd/svc/42", and split of
        // that gives back "fwd" only if first held no separator.
        return first + SEPARATOR + rest;
    }

    /**
     * @return the first name and the rest of the address, which is null when there is none
     */
    public static String[] split(String address)
    {
        // Splits at the first separator: "a/b/c" gives {"a", "b/c"}, "a" gives {"a", null}. A null
        // address throws NullPointerException.
        final int i = address.indexOf(SEPARATOR);
        return (i < 0)
            ? new String[] { address, null }
            : new String[] { address.substring(0, i), address.substring(i + 1) };
    }

    public static String base(String address)
    {
        return split(address)[0];
    }

    /**
     * @return the last name of an address of several names, else null
     */
    public static String correlation(String address)
    {
        // Takes the name after the last separator: "a/b/c" gives "c", "a/" gives "", "a" gives
        // null.
        final int i = address.lastIndexOf(SEPARATOR);
        return (i < 0) ? null : address.substring(i + 1);
    }

    public String target()
    {
        // Throws IndexOutOfBoundsException on a message with no lines, such as one made by the
        // no-arg constructor.
        return get(TARGET);
    }

    public Message target(String target)
    {
        set(TARGET, target);
        return this;
    }

    public String origin()
    {
        return get(ORIGIN);
    }

    public Message origin(String origin)
    {
        set(ORIGIN, origin);
        return this;
    }

    /* --------- lines ----------------------------*/

    public int size()
    {
        return lines.size();
    }

    public String get(int index)
    {
        return lines.get(index);
    }

    public Message set(int index, String line)
    {
        // Pads with empty lines up to index, so setting the origin of an empty message gives it an
        // empty target.
        while (lines.size() <= index)
            lines.add("");
        lines.set(index, line);
        return this;
    }

    public Message add(String line)
    {
        lines.add(line);
        return this;
    }

    public Message addAll(String... more)
    {
        return addAll(Arrays.asList(more));
    }

    public Message addAll(Iterable<String> more)
    {
        for (String line : more)
            lines.add(line);
        return this;
    }

    /**
     * @return the lines after target and origin; changes to the list change the message
     */
    public List<String> body()
    {
        // Pads target and origin with empty strings so the view can start at BODY; even a
        // read-only call therefore adds lines to a short message.
        while (lines.size() < BODY)
            lines.add("");
        // This is a view over the message: adding lines to the message other than through it makes
        // later use of the view throw ConcurrentModificationException.
        return lines.subList(BODY, lines.size());
    }

    /**
     * @return target and origin
     */
    public List<String> header()
    {
        // Unlike body(), does not pad; a message with fewer than two lines gives only what it has.
        return lines.subList(0, Math.min(BODY, lines.size()));
    }

    public Iterator<String> iterator()
    {
        return lines.iterator();
    }

    /**
     * Appends the lines from the given index on, one per line.
     */
    public StringBuilder fillLines(StringBuilder sb, int from)
    {
        for (int i = from; i < lines.size(); i++)
        {
            // Lines are joined without a trailing newline; a from at or past size() appends
            // nothing.
            if (i > from)
                sb.append('\n');
            sb.append(lines.get(i));
        }
        return sb;
    }

    /* --------- replies ----------------------------*/

    public boolean error()
    {
        // A message without an origin line is not an error, and the size check keeps origin() from
        // throwing.
        return lines.size() > ORIGIN && origin().endsWith(ERROR_MARK);
    }

    /**
     * @return an empty reply, from this message's target to its origin
     */
    public Message makeNormalReply()
    {
        return new Message(origin(), target());
    }

    /**
     * @return an empty error reply, from this message's target to its origin
     */
    public Message makeErrorReply()
    {
        // The mark goes at the end of the request's target: target "svc/7" gives origin "svc/7!".
        return new Message(origin(), target() + ERROR_MARK);
    }

    /**
     * @param kind what went wrong, may be null
     * @param detail how
     * @return an error reply that tells what went wrong with this message
     */
    public Message makeDetailedErrorReply(String kind, String detail)
    {
        // A message without an origin still gets an error reply: empty target and origin "!", so
        // error() is true for it.
        final Message reply = (lines.size() > ORIGIN) ? makeErrorReply() : new Message("", ERROR_MARK);
        if (kind != null)
            reply.add(kind);
        // detail is added even when null.
        return reply.add(detail);
    }

    @Override
    public String toString()
    {
        // Every '\n', including any inside a line, becomes '|', so the whole message prints on one
        // line.
        return fillLines(new StringBuilder("Message["), 0).append(']').toString().replace('\n', '|');
    }
}
