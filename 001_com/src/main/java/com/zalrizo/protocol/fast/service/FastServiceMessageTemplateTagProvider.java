package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.service.serializer.IFastServiceTagProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Request tag provider implementations via a message template. Field names are
 * not reused within the same method.
 * 
 * 
 */
public class FastServiceMessageTemplateTagProvider
    implements IFastServiceTagProvider
{

    /**
     * The message template.
     */
    private FastMessageTemplate template_;

    /**
     * The name to be used by the method.
     */
    private Set<String> declaredNames_ = new HashSet<String>();

    /**
     * Create a message template tag provider with a template.
     * 
     * @param template_
     *            The template.
     */
    public FastServiceMessageTemplateTagProvider(FastMessageTemplate template_)
    {
        this.template_ = template_;
    }

    /**
     * Get the message template.
     * 
     * @return The message template.
     */
    public FastMessageTemplate getMessageTemplate()
    {
        return template_;
    }

    /**
     * {@inheritDoc}
     * Adds the field to the template if it is not declared yet.
     */
    public int getTag(final String name, FastFieldType type)
    {
        // A repeated name within one method gets a suffix, so two parameters called "x" map to "x"
        // and "x1".
        final String name_ = uniqueName(name);

        PrimitiveFieldInstruction instruction = template_.getFieldByName(name_);
        if (instruction == null)
        {
            instruction = new PrimitiveFieldInstruction(name_, type);
            template_.addField(instruction);
        }
        else if (instruction.getType() != type.getType() || instruction.getOperator() != type.getOperator())
        {
            throw new IllegalStateException("Field " + name_ + " is already registered with type "
                    + instruction.getType() + '/' + instruction.getOperator() + " instead of "
                    + type.getType() + '/' + type.getOperator());
        }

        return instruction.getTag();
    }

    public void addField(String name, int tag, FastFieldType type)
    {
        PrimitiveFieldInstruction instruction = new PrimitiveFieldInstruction(name, tag, type);
        template_.addField(instruction);
    }

    /**
     * Create a unique name starting with the given parameter name.
     */
    private String uniqueName(final String nameTrunk_)
    {
        String result_ = nameTrunk_;
        int i = 0;

        // Example: if "a" and "a1" are taken, the loop produces "a2".
        while (declaredNames_.contains(result_))
        {
            result_ = nameTrunk_ + (++i);
        }

        // declare name so that it is not used again in the same method
        declaredNames_.add(result_);

        return result_;
    }

    public void newMethod()
    {
        declaredNames_.clear();
    }
}
