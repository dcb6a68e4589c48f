/*
 * Runs a JUnit 4 test class whose @AuthorEmail annotation lists addresses, and writes those
 * addresses to a fixed file in the temp directory on each test failure. The constructor reads the
 * annotation and run registers the failure listener on the notifier before delegating to the
 * normal block runner. The static helpers can also be used without this runner.
 */
package com.zalrizo.util.test;

import com.zalrizo.util.UtilityFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

public class SendEmailSuite extends BlockJUnit4ClassRunner {

    private final String[] authorEmails;


    public SendEmailSuite( Class< ? > klass ) throws InitializationError {
        super( klass );

        // Passing true turns a missing annotation into an InitializationError, so authorEmails is
        // never null once the runner exists.
        authorEmails = getAuthorEmail( klass, true );
    }

    @Override
    public void run( final RunNotifier notifier ) {

        RunListener listener = createRunListener( authorEmails );

        // The listener has to be added before super.run, or failures reported during the run would
        // not reach it.
        notifier.addListener( listener );

        super.run( notifier );
    }

    public static String[] getAuthorEmail( Class< ? > klass, boolean throwException ) throws InitializationError {

        AuthorEmail annotation = klass.getAnnotation( AuthorEmail.class );

        // Stays null when the annotation is absent and throwException is false, so callers using
        // that mode must handle null.
        String[] authorEmails = null;

        if ( annotation != null ) {
            authorEmails = annotation.value();
        } else if ( throwException ) {
            throw ( new InitializationError( "Annotation " + AuthorEmail.class.getName() + " should be defined for class"
                    + klass.getName() ) );
        }
        return authorEmails;
    }

    public static RunListener createRunListener( final String authorEmails[] ) {

        return new RunListener() {
            public void testFailure( Failure failure ) throws Exception {
                try {
                    // The file is deleted and rewritten on every failure, so it holds a single
                    // copy of the addresses, passed to arrayToString with ';' and written in the
                    // platform default charset.
                    File file = new File( System.getProperty( "java.io.tmpdir" ), "jenkins_ci.emails_to_notify" );
                    if ( file.exists() ) {
                        file.delete();
                    }
                    OutputStream out = new FileOutputStream( file );
                    out.write( UtilityFunctions.arrayToString( authorEmails, ";" ).getBytes() );
                    out.close();
                } catch ( IOException ioe ) {
                    ioe.printStackTrace();
                }
            }
        };
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface AuthorEmail {

        public String[] value();
    }

}
