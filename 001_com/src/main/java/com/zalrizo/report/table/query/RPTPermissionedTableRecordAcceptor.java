/*
 * Adds a row-level permission filter on top of the base expression filter. A record passes only if
 * the base expression accepts it and the permission expression accepts it too. The permission
 * expression comes from the user's "RowFilter" permission for the metadata identifier. It is built
 * once, on the first metadata update, for the identifier given at construction or, if that was
 * null, the first identifier supplied. A mismatch or a parse failure falls back to an always-false
 * expression. Permission texts are cached per identifier and user, and the cache is serialized
 * with the acceptor.
 */
package com.zalrizo.report.table.query;

import com.zalrizo.report.permissions.table.RPTTableReportStatePermission;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.util.IRPTRecordFieldValueFiller;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation based on the permissions: we verify if user has the row filter permission that grants to him access
 * to this record.
 */
public class RPTPermissionedTableRecordAcceptor extends RPTExpressionTableRecordAcceptor
{
	private static final long serialVersionUID = 1L;
	private Object metaDataId;
	/**
	 * Keyed by the identifier's string form, "; " and the user id, e.g. "orders; u7"; once stored,
	 * a result is reused for the life of this instance.
	 */
	private Map<String, String> expressionCache = new HashMap<String, String>();

	/**
	 * Transient, so it is rebuilt on the next metadata update after deserialization.
	 */
	private transient BoolExpr permissionExpression;

	public RPTPermissionedTableRecordAcceptor(UserTicket userTicket, String expressionString, Object metaDataIdentifier)
	{
		super(expressionString);
		if (userTicket == null)
		{
			throw new IllegalArgumentException("User cannot be null");
		}
		// Replaces the ticket the base class took from the global system when its field was
		// initialized.
		user_ = userTicket;
		metaDataId = metaDataIdentifier;
	}

	public boolean acceptRecord(IRPTRecord srcRecord)
	{
		if (!super.acceptRecord(srcRecord))
		{
			return false;
		}

		// Before any metadata update there is no permission expression, so the base filter's
		// result stands.
		if (permissionExpression != null)
		{
			IRPTRecordFieldValueFiller recordValueFiller = getRecordValueFiller(srcRecord);
			try
			{
				return permissionExpression.evaluate(recordValueFiller);
			}
			catch (ExprException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
			finally
			{
				recordValueFiller.purge();
			}

			return false;
		}

		return true;
	}

	protected void updateForMetaData(Object destinationMetaDataIdentifier)
	{
		// The base expression is updated first; the permission expression below is built only
		// while it is still null.
		super.updateForMetaData(destinationMetaDataIdentifier);

		if (permissionExpression == null)
		{
			//create permission expression, log error

			boolean ok = true;
			if (metaDataId == null)
			{
				metaDataId = destinationMetaDataIdentifier;
			}
			else if (!metaDataId.equals(destinationMetaDataIdentifier))
			{
				ok = false;
				GlobalSystem.getLogFacility().error().write(
						"Metadata identifier \"" + destinationMetaDataIdentifier //$NON-NLS-1$
								+ "\" of query's source doesn't correspond to query's metadata identifier " //$NON-NLS-1$
								+ "\"" + metaDataId + "\". Source data cannot be accepted."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (ok)
			{
				permissionExpression = createExpression(metaDataId, getPermissionExpressionString());
			}

			if (permissionExpression == null)
			{
				// this expression is always "false"
				permissionExpression = createExpression(metaDataId, "1>2"); //$NON-NLS-1$
			}
		}
	}

	protected String paramString()
	{
		return super.paramString() + ", user=" + user_; //$NON-NLS-1$
	}

	public int hashCode()
	{
		int hashCode = 0;

		// With no identifier, the hash adds up the permission expressions of all registered table
		// metadata for this user, the same set equals compares. For example, hashes 10 and 5 give
		// 15, which is then XORed with the base hash.
		if (metaDataId == null)
		{
			//to be sure that two same accepters will have equals hashcodes.
			IFieldsMetaData[] metaDatas = getAllFieldsMetaData();
			for (int i = 0; i < metaDatas.length; i++)
			{
				String expression = expressionFor(metaDatas[i].getIdentifier(), user_);
				hashCode += (expression != null ? expression.hashCode() : 0);
			}
		}
		else
		{
			String expression = getPermissionExpressionString();
			hashCode = (expression != null ? expression.hashCode() : 0);
		}
		return super.hashCode() ^ hashCode;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !this.getClass().equals(o.getClass()))
		{
			return false;
		}

		RPTPermissionedTableRecordAcceptor other = (RPTPermissionedTableRecordAcceptor) o;
		// When both sides have an identifier, only that identifier's permission text is compared;
		// otherwise every registered metadata is checked, each side using its own user.
		if (this.metaDataId != null && other.metaDataId != null)
		{
			if (!UtilityFunctions.eq(this.getPermissionExpressionString(), other.getPermissionExpressionString()))
			{
				return false;
			}
		}
		else
		{
			IFieldsMetaData[] metaDatas = getAllFieldsMetaData();
			for (int i = 0; i < metaDatas.length; i++)
			{
				//lets convert to String, because with string we will have to work anyway - calculation of hashcode.
				Object identifier = metaDatas[i].getIdentifier();
				if (!UtilityFunctions.eq(expressionFor(identifier, user_),
						other.expressionFor(identifier, other.user_)))
				{
					return false;
				}
			}
		}

		return super.equals(other);
	}

	private String getPermissionExpressionString()
	{
		return expressionFor(metaDataId, user_);
	}

	private String expressionFor(Object identifier, UserTicket user)
	{
		String key = String.valueOf(identifier) + "; " + user.getUserId();
		String res;
		if (expressionCache.containsKey(key))
		{
			res = expressionCache.get(key);
		}
		else
		{
			res = getUserExpression(identifier, user);
			expressionCache.put(key, res);
		}
		return res;
	}

	public static String getUserExpression(Object identifier, UserTicket user)
	{
		// Only a RowFilter permission on "*" is consulted. A table-state permission gives its
		// expression for this identifier with system variables expanded, a non-granted one gives
		// "1>2", and anything else, or a missing expression, gives the empty string, so the result
		// is never null.
		BasePermission permission = SecurityService.getGrantedPermission(user, "*", "RowFilter");
		String expression = null;
		if (permission instanceof RPTTableReportStatePermission)
		{
			expression = ((RPTTableReportStatePermission) permission).getExpression(identifier);
			if (expression != null)
			{
				expression = SecurityUtilities.expandSystemVariables(expression, user);
			}
		}
		else if (permission instanceof NonGrantedPermission)
		{
			expression = "1>2";
		}
		return expression != null ? expression : ""; //$NON-NLS-1$
	}

	private IFieldsMetaData[] getAllFieldsMetaData()
	{
		IRPTTableMetaData[] tableMetaDatas = MetaDataRegistry.getInstance()
				.getAllMetaDatasByClass(IRPTTableMetaData.class);
		// One entry per table metadata in the registry, in the order the registry returns them.
		IFieldsMetaData[] fieldsMetaDatas = new IFieldsMetaData[tableMetaDatas.length];
		for (int i = 0; i < fieldsMetaDatas.length; i++)
		{
			fieldsMetaDatas[i] = tableMetaDatas[i].getFieldsMetaData();
		}
		return fieldsMetaDatas;
	}
}
