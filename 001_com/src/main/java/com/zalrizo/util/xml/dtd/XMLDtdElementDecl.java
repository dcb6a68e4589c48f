package com.zalrizo.util.xml.dtd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The declaration of an element in a DTD ({@code <!ELEMENT name model>}).
 */
public class XMLDtdElementDecl implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The kind of content a model allows, with the particles of element content as a tree.
     */
    public static class ElementContent implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public static final int EMPTY = 0;
        public static final int ANY = 1;
        public static final int MIXED = 2;
        public static final int CHILDREN = 3;

        ElementContent(int contentType, Object particle)
        {
            contentType_ = contentType;
            particle_ = particle;
        }

        public int getContentType()
        {
            return contentType_;
        }

        private final int contentType_;
        /** An element name, or a {@link Group}; null unless the content is CHILDREN. */
        final Object particle_;
    }

    /** A sequence or choice of particles with its occurrence mark. */
    static class Group implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final List<Object> items = new ArrayList<Object>();
        char occurrence;
    }

    /** An element name with its occurrence mark. */
    static class Name implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String name;
        char occurrence;
    }

    public XMLDtdElementDecl(String elementName, String contentModel)
    {
        elementName_ = elementName;
        // Trimmed so that "EMPTY" and "ANY" match exactly despite surrounding whitespace; a null
        // model throws here.
        contentModel_ = contentModel.trim();
        content_ = parseContent(contentModel_);
    }

    public String getElementName()
    {
        return elementName_;
    }

    public String getContentModel()
    {
        return contentModel_;
    }

    public ElementContent getElementContent()
    {
        return content_;
    }

    /**
     * The child elements of element content as a tree of lists (one per group) with element names
     * as leaves; the repeaters list gets the same shape with a Boolean for each name, true when
     * the name or a group around it may repeat ('*' or '+').
     *
     * @param groupName unused, kept for callers that name the part of the model to start at;
     *          null means the whole model
     */
    public List getTreeChildElementList(String groupName, List repeaters)
    {
        List result = new ArrayList();
        if (ElementContent.CHILDREN != content_.getContentType())
            return result;
        Object particle = content_.particle_;
        if (particle instanceof Group)
        {
            Group g = (Group) particle;
            // The outer group's occurrence is passed down to its items, because the outer group
            // itself gets no list of its own in the result.
            boolean rep = g.occurrence == '*' || g.occurrence == '+';
            for (Object item : g.items)
                result.add(toTree(item, rep, repeaters));
        }
        else
            result.add(toTree(particle, false, repeaters));
        return result;
    }

    /**
     * Each call adds exactly one entry to repeaters, so repeaters keeps the shape of the returned
     * tree. For "(a, (b, c)*)" the result is [a, [b, c]] and repeaters is [false, [true, true]].
     */
    private static Object toTree(Object particle, boolean repeated, List repeaters)
    {
        if (particle instanceof Name)
        {
            Name n = (Name) particle;
            repeaters.add(Boolean.valueOf(repeated || n.occurrence == '*' || n.occurrence == '+'));
            return n.name;
        }
        Group g = (Group) particle;
        boolean rep = repeated || g.occurrence == '*' || g.occurrence == '+';
        List list = new ArrayList();
        List reps = new ArrayList();
        for (Object item : g.items)
            list.add(toTree(item, rep, reps));
        // The nested list of flags stands where the group stands in the result list.
        repeaters.add(reps);
        return list;
    }

    private static ElementContent parseContent(String model)
    {
        if (model.equals("EMPTY"))
            return new ElementContent(ElementContent.EMPTY, null);
        if (model.equals("ANY"))
            return new ElementContent(ElementContent.ANY, null);
        // Only spaces are removed, so "( #PCDATA" is still taken as mixed content.
        if (model.replace(" ", "").startsWith("(#PCDATA"))
            return new ElementContent(ElementContent.MIXED, null);
        // A one-element array, so that nested parseParticle calls share and advance the same
        // cursor.
        int[] pos = { 0 };
        return new ElementContent(ElementContent.CHILDREN, parseParticle(model, pos));
    }

    private static Object parseParticle(String s, int[] pos)
    {
        skipSpaces(s, pos);
        if (pos[0] < s.length() && s.charAt(pos[0]) == '(')
        {
            pos[0]++;
            Group g = new Group();
            while (true)
            {
                // Separators are consumed but not kept, so a Group does not record whether it is a
                // sequence or a choice.
                g.items.add(parseParticle(s, pos));
                skipSpaces(s, pos);
                if (pos[0] >= s.length())
                    throw new IllegalArgumentException("Unclosed group in content model " + s);
                // Consumes either the closing parenthesis or the separator before the next item.
                char c = s.charAt(pos[0]++);
                if (c == ')')
                    break;
                if (c != ',' && c != '|')
                    throw new IllegalArgumentException("Bad content model " + s);
            }
            g.occurrence = occurrence(s, pos);
            return g;
        }
        int start = pos[0];
        // A name runs until a delimiter, an occurrence mark or whitespace.
        while (pos[0] < s.length() && "(),|?*+ \t\r\n".indexOf(s.charAt(pos[0])) < 0)
            pos[0]++;
        // Empty names are rejected, as in "()" or "(a,)".
        if (start == pos[0])
            throw new IllegalArgumentException("Bad content model " + s);
        Name n = new Name();
        n.name = s.substring(start, pos[0]);
        n.occurrence = occurrence(s, pos);
        return n;
    }

    private static char occurrence(String s, int[] pos)
    {
        if (pos[0] < s.length() && "?*+".indexOf(s.charAt(pos[0])) >= 0)
            return s.charAt(pos[0]++);
        // A space stands for no mark, meaning exactly once.
        return ' ';
    }

    private static void skipSpaces(String s, int[] pos)
    {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
            pos[0]++;
    }

    private final String elementName_;
    private final String contentModel_;
    private final ElementContent content_;
}
