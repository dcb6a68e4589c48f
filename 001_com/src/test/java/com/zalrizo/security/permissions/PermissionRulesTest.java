/*
 * Checks how permission classes decide implication and how they merge. A granted permission's
 * implies is given a requested permission with an application name and id, and helpers build the
 * parameter containers for execute flags, range bounds, check values and denied-path lists.
 * Merging is tested per class with merging, and across arrays through PermissionUtilityFunctions.
 * There, mergePermissions combines grants of one level, while supplementPermissions keeps an
 * existing entry and adds only missing parameters, keyed by the name that joins application and id
 * with a dot.
 */
package com.zalrizo.security.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.UserTicket;

import java.util.HashMap;

import org.junit.Test;

/**
 * The rules by which a granted permission answers for a requested one, and by which permissions
 * granted by several groups are combined.
 */
public class PermissionRulesTest
{
    /**
     * Builds the parameters of a granted action whose execute flag is the given value; with false,
     * the grant implies no request, as checked below.
     */
    private static ParameterContainer execute(boolean execute)
    {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(ActionPermission.EXECUTE_PARAM_ID, Boolean.valueOf(execute));
        return parameters;
    }

    /**
     * Every requested action carries the container from createExecutionParameterContainer, so only
     * the granted side's execute flag varies in these tests.
     */
    private static ActionPermission request(String appName, String id)
    {
        return new ActionPermission(appName, id, ActionPermission.createExecutionParameterContainer());
    }

    @Test
    public void grantedActionImpliesTheSameActionOnlyWhenItMayBeExecuted()
    {
        ActionPermission granted = new ActionPermission("ELTView", "CreateReports", execute(true));
        assertEquals("ELTView.CreateReports", granted.getName());
        assertTrue(granted.implies(request("ELTView", "CreateReports")));
        // A different id, or on the next line a different application name, is enough for the
        // grant not to imply the request.
        assertFalse(granted.implies(request("ELTView", "DeleteReports")));
        assertFalse(granted.implies(request("ELTServer", "CreateReports")));
        assertFalse(new ActionPermission("ELTView", "CreateReports", execute(false)).implies(request("ELTView", "CreateReports")));
        // A NonGrantedPermission for the same application implies nothing, even for a request the
        // grant above does imply.
        assertFalse(new NonGrantedPermission("ELTView").implies(request("ELTView", "CreateReports")));

        // granted for every application
        ActionPermission anyApplication = new ActionPermission(BasePermission.ANY_APPLICATION, "CreateReports", execute(true));
        // ANY_APPLICATION on the grant matches a request for another application, here ELTServer.
        assertTrue(anyApplication.implies(request("ELTServer", "CreateReports")));
        // A name built from the id alone parses back to the application name "*", and the id
        // parses back out of the full name.
        assertEquals("*", BasePermission.parseAppName(BasePermission.buildPermissionName("CreateReports")));
        assertEquals("CreateReports", BasePermission.parsePermissionId(anyApplication.getName()));
    }

    @Test
    public void valueMustLieWithinTheGrantedRange()
    {
        // The granted range is 10 to 20, and each request carries only a check value: 15 lies
        // inside, 25 above and 5 below, so only 15 is implied.
        ParameterContainer range = new ParameterContainer();
        range.setParameterValue(WithinRangePermission.LOWER_VALUE_PARAM_ID, Integer.valueOf(10));
        range.setParameterValue(WithinRangePermission.UPPER_VALUE_PARAM_ID, Integer.valueOf(20));
        WithinRangePermission granted = new WithinRangePermission("ELTView", "OrderQty", range);

        assertTrue(granted.implies(checkValue(15)));
        assertFalse(granted.implies(checkValue(25)));
        assertFalse(granted.implies(checkValue(5)));
    }

    @Test
    public void mergedRangeCoversBothRanges()
    {
        ParameterContainer first = new ParameterContainer();
        first.setParameterValue(WithinRangePermission.LOWER_VALUE_PARAM_ID, Integer.valueOf(10));
        first.setParameterValue(WithinRangePermission.UPPER_VALUE_PARAM_ID, Integer.valueOf(20));
        ParameterContainer second = new ParameterContainer();
        second.setParameterValue(WithinRangePermission.LOWER_VALUE_PARAM_ID, Integer.valueOf(15));
        second.setParameterValue(WithinRangePermission.UPPER_VALUE_PARAM_ID, Integer.valueOf(30));
        WithinRangePermission merged = new WithinRangePermission("ELTView", "OrderQty", first);
        // Merging 10–20 with 15–30 must cover both ranges: 25 lies only in the second and 12 only
        // in the first, while 5 lies below both.
        merged.merging(new WithinRangePermission("ELTView", "OrderQty", second));

        assertTrue(merged.implies(checkValue(25)));
        assertTrue(merged.implies(checkValue(12)));
        assertFalse(merged.implies(checkValue(5)));
    }

    /**
     * Builds a request that holds only CHECK_VALUE_PARAM_ID, with the same application and id as
     * the granted ranges.
     */
    private static WithinRangePermission checkValue(int value)
    {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(WithinRangePermission.CHECK_VALUE_PARAM_ID, Integer.valueOf(value));
        return new WithinRangePermission("ELTView", "OrderQty", parameters);
    }

    @Test
    public void anEmptyEntryOfTheExceptionListIsSkipped()
    {
        ParameterContainer parameters = new ParameterContainer();
        // The leading comma gives an empty first entry before "/no/such/folder"; the test expects
        // it to be skipped rather than deny /tmp.
        parameters.setParameterValue("exceptFor", ",/no/such/folder");
        assertTrue(new FileSystemAccess("*", "FileSystemAccess", parameters).isAllowedPath("/tmp"));
    }

    @Test
    public void mergedFileSystemAccessDeniesOnlyWhatBothGroupsDeny()
    {
        // The first group denies c:\a and c:\b, the second only c:\a\x; after merging, the test
        // expects exceptFor to hold only c:\a\x.
        FileSystemAccess merged = new FileSystemAccess("*", "FileSystemAccess", deniedPaths("c:\\a,c:\\b"));
        merged.merging(new FileSystemAccess("*", "FileSystemAccess", deniedPaths("c:\\a\\x")));
        assertEquals("c:\\a\\x", merged.getParameters().getParameterValue("exceptFor"));
    }

    private static ParameterContainer deniedPaths(String exceptFor)
    {
        ParameterContainer parameters = new ParameterContainer();
        // Each group permits access in general and names its exceptions in exceptFor as
        // comma-separated paths.
        parameters.setParameterValue("permit", Boolean.TRUE);
        parameters.setParameterValue("exceptFor", exceptFor);
        return parameters;
    }

    @Test
    public void loginFromAnyHostStaysAllowedWhenMergedWithAHostList()
    {
        // One grant has no hostList and the other is limited to desk1; after merging, a ticket
        // with desk2 must still be permitted.
        ParameterContainer anyHost = new ParameterContainer();
        anyHost.setParameterValue("permit", Boolean.TRUE);
        ParameterContainer oneHost = new ParameterContainer();
        oneHost.setParameterValue("permit", Boolean.TRUE);
        oneHost.setParameterValue("hostList", "desk1");
        LoginPermission merged = new LoginPermission("*", "login", anyHost);
        merged.merging(new LoginPermission("*", "login", oneHost));
        assertTrue(merged.isPermitted(new UserTicket(null, "alice", "desk2", null, null, null)));
    }

    @Test
    public void groupsOfOneLevelMergeAndLowerLevelsOnlySupplement()
    {
        // two groups of the user: one allows the action, the other does not
        HashMap merged = new HashMap();
        // Both arrays go into the same map, one denying execution and one allowing it; the test
        // expects the single merged entry, keyed by name, to allow it.
        PermissionUtilityFunctions.mergePermissions(merged, new BasePermission[] {
            new ActionPermission("ELTView", "CreateReports", execute(false)) });
        PermissionUtilityFunctions.mergePermissions(merged, new BasePermission[] {
            new ActionPermission("ELTView", "CreateReports", execute(true)) });
        assertTrue(((ActionPermission) merged.get("ELTView.CreateReports")).canExecute());

        // the user's own permission is kept over that of a parent group, which only adds what
        // the user's permission lacks
        ParameterContainer own = execute(false);
        HashMap permissions = new HashMap();
        // The user's own permission is supplemented first and the parent group's second, and the
        // entry already in the map keeps its execute flag of false.
        PermissionUtilityFunctions.supplementPermissions(permissions, new BasePermission[] {
            new ActionPermission("ELTView", "CreateReports", own) });
        ParameterContainer parent = execute(true);
        parent.setParameterValue("comment", "from group");
        PermissionUtilityFunctions.supplementPermissions(permissions, new BasePermission[] {
            new ActionPermission("ELTView", "CreateReports", parent) });

        ActionPermission result = (ActionPermission) permissions.get("ELTView.CreateReports");
        assertFalse(result.canExecute());
        // The parent's extra comment parameter is added to the stored entry, while the caller's
        // container own stays without it.
        assertEquals("from group", result.getParameters().getParameterValue("comment"));
        // the stored permission is a copy: the caller's permission is not changed
        assertEquals(null, own.getParameterValue("comment"));
    }
}
