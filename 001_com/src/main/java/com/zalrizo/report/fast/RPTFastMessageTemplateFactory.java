/*
 * Builds the FAST message templates used by the reporting layer. Three fixed templates cover admin
 * requests, replies and admin commands, each as a fixed list of tagged primitive fields.
 * Per-report templates get their field instructions from a record context: each context field
 * becomes one instruction, with its wire type chosen from the field's value type and its operator
 * chosen by a flag. That flag is always true for report templates, so their fields always use
 * COPY; for adapter templates it comes from the caller, so numeric fields may use DELTA.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;

public class RPTFastMessageTemplateFactory
{
    /**
     * Field tags run 0 to 8 in declaration order; only Command is unsigned, and the other eight
     * fields are ASCII strings.
     */
    public static FastMessageTemplate createAdminRequestTemplate()
    {
        return new FastMessageTemplate(
            "RPTRequest",
            new PrimitiveFieldInstruction(
                "Command",
                0,
                FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction(
                "ManagerName",
                1,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "ReportName",
                2,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "Level",
                3,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "Filter",
                4,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "FieldsMetaData",
                5,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "FieldNames",
                6,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "SessionId",
                7,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "UserId",
                8,
                FastFieldType.ASCII)
        );
    }

    /**
     * Tag 2 (ErrorMsg) is the field the client adapter's setRequestCompleted scans for;
     * IsRequestCompleted is signed while the other numeric fields are unsigned.
     */
    public static FastMessageTemplate createAdminResponseTemplates()
    {
        return new FastMessageTemplate(
            "RPTReply",
            new PrimitiveFieldInstruction(
                "RequestId",
                0,
                FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction(
                "QuerySourceId",
                1,
                FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction(
                "ErrorMsg",
                2,
                FastFieldType.ASCII),
            new PrimitiveFieldInstruction(
                "IsRequestCompleted",
                3,
                FastFieldType.SIGNED),
            new PrimitiveFieldInstruction(
                "IsReportPresent",
                4,
                FastFieldType.UNSIGNED)
        );
    }

    /**
     * All three fields are unsigned, tagged 0 to 2.
     */
    public static FastMessageTemplate createRptAdminTemplate()
    {
        return new FastMessageTemplate(
            "RPTAdmin",
            new PrimitiveFieldInstruction(
                "Type",
                0,
                FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction(
                "QuerySourceId",
                1,
                FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction(
                "ClearAll",
                2,
                FastFieldType.UNSIGNED)
        );
    }

    /**
     * Field instructions come from filterContext when it is given, otherwise from context, and
     * serverSide is always true here, so every field uses the COPY operator; only the filtered
     * case passes both contexts to the template.
     */
    public static RPTFastMessageTemplate createReportTemplate(String name, IRPTRecordContext context,
        IRPTRecordContext filterContext)
    {
        IRPTRecordContext omegaContext = (null != filterContext ? filterContext : context);
        final PrimitiveFieldInstruction[] fields = createFieldInstructions(omegaContext, true);
        if (null != filterContext)
        {
            return new RPTFastMessageTemplate(name, fields, context, filterContext);
        }
        return new RPTFastMessageTemplate(name, fields, context);
    }

    /**
     * copyOnly is passed as serverSide: true gives COPY on every field, false lets numeric fields
     * use DELTA, while non-numeric fields keep COPY either way.
     */
    public static RPTFastReportAdapterMessageTemplate createReportAdapterTemplate(String name,
        IRPTRecordContext context, boolean copyOnly)
    {
        return new RPTFastReportAdapterMessageTemplate(
            name,
            createFieldInstructions(context, copyOnly),
            context
        );
    }

    /**
     * Walks the context's fields in order; each instruction's tag is context.getFieldIndex(rptId),
     * not the loop position. An empty context yields an empty array. For example, a numeric date
     * field with serverSide false becomes an UNSIGNED instruction with DELTA.
     */
    private static PrimitiveFieldInstruction[] createFieldInstructions(IRPTRecordContext context, boolean serverSide)
    {
        final List list = new ArrayList();
        for(int i=0, n=context.getFieldCount(); i<n; ++i)
        {
            final int rptType = context.getFieldTypeAt(i);
            final Object rptId = context.getFieldIdentifierAt(i);
            final int rptIndex = context.getFieldIndex(rptId);
            // The non-numeric test comes first, so the Value type checks below only ever see
            // numeric fields; non-numeric fields are always ASCII with COPY.
            if(!context.isFieldNumericAt(i))
            {
                list.add(
                    new RPTPrimitiveFieldInstruction(
                        rptId.toString(), rptIndex, rptId, rptType, Type.ASCII, Operator.COPY));
            }
            else if (Value.isTypeRepresentedAsDouble(rptType) || Value.isTypeRepresentedAsChar(rptType))
            {
                list.add(
                    new RPTPrimitiveFieldInstruction(
                        rptId.toString(), rptIndex, rptId, rptType, Type.DECIMAL, serverSide ? Operator.COPY : Operator.DELTA));
            }
            else if (Value.isTypeRepresentedAsDate(rptType) || Value.isTypeRepresentedAsTime(rptType)
                || Value.isTypeRepresentedAsTimeOnly(rptType) || Value.isTypeRepresentedAsMonthYear(rptType))
            {
                list.add(
                    new RPTPrimitiveFieldInstruction(
                        rptId.toString(), rptIndex, rptId, rptType, Type.UNSIGNED, serverSide ? Operator.COPY : Operator.DELTA));
            }
            else
            {
                list.add(
                    new RPTPrimitiveFieldInstruction(
                        rptId.toString(), rptIndex, rptId, rptType, Type.SIGNED, serverSide ? Operator.COPY : Operator.DELTA));
            }
        }
        // The list is a raw type, so the cast is needed to return a typed array.
        return (PrimitiveFieldInstruction[]) list.toArray(new PrimitiveFieldInstruction[list.size()]);
    }
}
