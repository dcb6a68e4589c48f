/*
 * Describes an entity trigger by adding a template for the matched entity's output to the
 * condition trigger spec it extends. The extra template takes part in hashing, equality and the
 * text form, so two specs that differ only in that template are distinct.
 */
package com.zalrizo.report.trigger;

public abstract class RPTEntityTriggerElementSpec extends RPTConditionTriggerElementSpec
{
    private static final long serialVersionUID = 1L;

    protected String               matchedEntityOutputTemplate_;

    public RPTEntityTriggerElementSpec(Object triggerId, String triggerOutputTemplate, String matchedEntityOutputTemplate,
        String firingInfoOutputTemplate, Object metaDataId, Object[] outputFieldIds, int[] acceptedSourceActions)
    {
        super(triggerId, triggerOutputTemplate, firingInfoOutputTemplate, metaDataId, outputFieldIds, acceptedSourceActions);
        matchedEntityOutputTemplate_ = matchedEntityOutputTemplate;
    }

    public String getMatchedEntityOutputTemplate()
    {
        return matchedEntityOutputTemplate_;
    }

    public int hashCode()
    {
        int res = super.hashCode();

        // Mixes the template into the parent hash with the usual 31 multiplier; a null template
        // contributes the constant 1234 so that null templates still hash consistently.
        res = 31 * res + (matchedEntityOutputTemplate_ != null ? matchedEntityOutputTemplate_.hashCode() : 1234);

        return res;
    }

    public boolean equals(Object obj)
    {
        boolean res = super.equals(obj);

        if (res) {
            RPTEntityTriggerElementSpec spec = (RPTEntityTriggerElementSpec) obj;

            // A null template matches only a null template; otherwise String equality decides.
            res = matchedEntityOutputTemplate_ == null ? spec.matchedEntityOutputTemplate_ == null : matchedEntityOutputTemplate_.equals(spec
                .getMatchedEntityOutputTemplate());
        }

        return res;
    }

    protected String toStringImpl()
    {
        return super.toStringImpl() + "\nMatched output template: " + matchedEntityOutputTemplate_;
    }
}
