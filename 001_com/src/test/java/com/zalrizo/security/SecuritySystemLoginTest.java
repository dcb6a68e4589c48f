/*
 * Builds a security folder of users and permissions in a class-wide temporary directory, then
 * brings up, once for all tests, the directory, the global system, the security system and the
 * security service, in that order. The tests use the authenticator, the admin assistant and
 * SecurityService against two users: alice has a password and grants for CreateReports and login,
 * while bob has only a password. All tests share this state. One test adds group files to the same
 * folder while the others run. The class teardown uninitializes the global system and clears the
 * directory.
 */
package com.zalrizo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.permissions.ActionPermission;
import com.zalrizo.security.permissions.LoginPermission;
import com.zalrizo.security.xml.XmlSecuritySystemConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The security system as a process sets it up: users and permissions in the security folder of
 * the directory, the admin assistant and authenticator of storage type "directory", and the
 * permission providers through which SecurityService checks permissions. A process with
 * useSecurity starts the distributed security system, whose in-process assistant is behind the
 * licence check; the test starts the security system those classes are built on.
 */
public class SecuritySystemLoginTest
{
    @org.junit.ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    /**
     * Resolves the path against the temporary root, creates any missing parent folders and writes
     * the content as UTF-8, replacing a file already there.
     */
    private static void write(String path, String content) throws Exception
    {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void startSecurity() throws Exception
    {
        // The catalogue of known permissions, each tied to the class that implements it;
        // applicationName "*" covers the TestProcess application that the checks below use.
        write("Security/Permissions/AllPermissions.xml",
            "<?xml version=\"1.0\"?><Permissions>"
            + "<Permission identifier=\"CreateReports\" applicationName=\"*\" implementationClass=\"" + ActionPermission.class.getName() + "\"/>"
            + "<Permission identifier=\"login\" applicationName=\"*\" implementationClass=\"" + LoginPermission.class.getName() + "\"/>"
            + "</Permissions>");
        // alice's profile: the password that checkUser and login compare against.
        write("Security/Users/alice/alice.cfg", "password=secret\nfullName=Alice\n");
        // alice's grants: CreateReports with execute=true, which the action check reads, and login
        // with permit=true, which login needs after the password.
        write("Security/Users/alice/permissions.xml",
            "<?xml version=\"1.0\"?><Permissions>"
            + "<Permission identifier=\"CreateReports\" applicationName=\"*\"><ParameterList>"
            + "<Parameter identifier=\"execute\" type=\"boolean\" value=\"true\"/>"
            + "</ParameterList></Permission>"
            + "<Permission identifier=\"login\" applicationName=\"*\"><ParameterList>"
            + "<Parameter identifier=\"permit\" type=\"boolean\" value=\"true\"/>"
            + "</ParameterList></Permission></Permissions>");
        // bob has a profile but no permissions.xml, so he holds neither the login permission nor
        // CreateReports.
        write("Security/Users/bob/bob.cfg", "password=other\n");

        // The directory must point at the temporary root before the security system is started,
        // since its users and permissions are read from the Security folder written above.
        DirectorySystem.initializeDefault(root.getRoot().getAbsolutePath());
        // The process name "TestProcess" must match the element under Bootstrap that holds its
        // GlobalSystem settings.
        GlobalSystem.initialize(XMLData.valueOf(
            "<?xml version=\"1.0\"?><Bootstrap><TestProcess>"
            + "<GlobalSystem useSecurity=\"true\"><Security/></GlobalSystem>"
            + "</TestProcess></Bootstrap>"), "TestProcess");
        // "Security" names the element under Config to read, and installDefaultProviders="true"
        // sets up the permission providers that SecurityService is given next.
        SecuritySystem.initialize(new XmlSecuritySystemConfigProvider(XMLData.valueOf(
            "<?xml version=\"1.0\"?><Config><Security installDefaultProviders=\"true\"/></Config>")), "Security");
        // checkPermission in the last test goes through this internal provider, so it must be set
        // after SecuritySystem.initialize.
        SecurityService.initialize(SecuritySystem.getInstance().getInternalPermissionProvider());
    }

    @AfterClass
    public static void stop()
    {
        // The class rule deletes the root folder after this, so the directory is cleared rather
        // than left pointing at it.
        GlobalSystem.uninitialize();
        DirectorySystem.setDirectory(null);
    }

    @Test
    public void passwordIsCheckedAgainstTheUsersProfile()
    {
        IAuthenticator authenticator = SecuritySystem.getInstance().getAuthenticator();
        // checkUser gives back the user name on a match and null otherwise: the password
        // comparison is case-sensitive, and an unknown user is also null.
        assertEquals("alice", authenticator.checkUser("alice", "secret"));
        assertNull(authenticator.checkUser("alice", "Secret"));
        assertNull(authenticator.checkUser("carol", "secret"));
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() throws Exception
    {
        try
        {
            // A wrong password throws SecurityLoginException, and the exception carries the user
            // name.
            SecuritySystem.getInstance().getAuthenticator().login("alice", "wrong", "localhost", "TestProcess",
                "one", "TestProcess::one", new Version("0.0"), System.currentTimeMillis());
            fail("logged in with a wrong password");
        }
        catch (SecurityLoginException e)
        {
            assertEquals("alice", e.getUserName());
        }
    }

    @Test
    public void loginWithTheRightPasswordNeedsTheLoginPermission() throws Exception
    {
        try
        {
            // The password is right but bob lacks the login permission; the exception names both
            // the user and the application.
            SecuritySystem.getInstance().getAuthenticator().login("bob", "other", "localhost", "TestProcess",
                "one", "TestProcess::one", new Version("0.0"), System.currentTimeMillis());
            fail("logged in without the login permission");
        }
        catch (SecurityLoginException e)
        {
            assertEquals("bob", e.getUserName());
            assertEquals("TestProcess", e.getAppName());
        }
    }

    /**
     * Password and login permission pass; no licence is installed, so the host licence check that
     * follows them (which needs the application admin) stops the login.
     */
    @Test
    public void loginWithTheRightPasswordGoesOnToTheHostLicenceCheck() throws Exception
    {
        try
        {
            SecuritySystem.getInstance().getAuthenticator().login("alice", "secret", "localhost", "TestProcess",
                "one", "TestProcess::one", new Version("0.0"), System.currentTimeMillis());
            fail("logged in without a licence");
        }
        catch (SecurityLoginException e)
        {
            fail("refused before the licence check: " + e.getMessage());
        }
        catch (RuntimeException e)
        {
            // Only the innermost frame is checked, so the exception must be thrown inside
            // checkHostLimit itself.
            assertEquals("checkHostLimit", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void groupsThatContainEachOtherAreResolved() throws Exception
    {
        // desk holds dave and the group team, and team holds desk back, so the two groups form a
        // cycle.
        write("Security/Groups/desk/desk.cfg", "users=dave\ngroups=team\n");
        write("Security/Groups/team/team.cfg", "groups=desk\n");
        IAdminAssistant assistant = SecuritySystem.getInstance().getAdminAssistant();
        // refreshGroups is needed for the group files just written to be read.
        assistant.refreshGroups();
        // Neither group has a permissions file, so dave gets none; the call returning at all shows
        // the cycle is not followed endlessly.
        assertEquals(0, assistant.getGroupPermissionsByUser(null, "dave").length);
        // team reaches dave only through desk, so the recursive lookup must cross the cycle once.
        assertEquals(Arrays.asList("dave"), Arrays.asList(assistant.getUsersOfGroupRecursively(null, "team")));
    }

    @Test
    public void actionIsPermittedOnlyToTheUserGrantedIt()
    {
        // Only alice's permissions.xml grants CreateReports with execute=true; bob has no grant,
        // so his check fails.
        assertTrue(SecurityService.checkPermission(new UserTicket(null, "alice"), "TestProcess", "CreateReports",
            ActionPermission.createExecutionParameterContainer()));
        assertFalse(SecurityService.checkPermission(new UserTicket(null, "bob"), "TestProcess", "CreateReports",
            ActionPermission.createExecutionParameterContainer()));
    }
}
