package com.zalrizo.directory.translator;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.ICompoundNameTranslator;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

/**
 * Translates compound names to and from LDAP-style names made of "ou=" and "cn="
 * components separated by commas.
 */
public class LDAPNameTranslator implements ICompoundNameTranslator {
    // the COMMA character
    private static final String COMMA = ",";
    // the prefix for organizational units
    private static final String OU_PREFIX = "ou=";
    // the prefix for common names
    private static final String CN_PREFIX = "cn=";

    private static final String NUM_SUBORDINATES = "numsubordinates";

    /**
     * Reverses the order and prefixes each component: the last becomes "cn=" and all others "ou=".
     * "inforeach+eltrader+demo+test.xml" gives "cn=test.xml,ou=demo,ou=eltrader,ou=inforeach", and
     * a single component "a" gives "ou=a". Null or empty names are returned unchanged.
     */
    @Override
    public CompoundName translate(CompoundName name) {
        if (name == null || name.size() == 0) {
            return name;
        } else {
            StringBuffer lbuf = new StringBuffer();
            if (name.size() > 1) { // If there is more than 1, we have some ou, too
                lbuf.append(CN_PREFIX);
                lbuf.append(name.get(name.size() - 1)); // the first will be cn=
                lbuf.append(COMMA);

                // Walks from the second-to-last component down to index 1; index 0 is appended
                // after the loop.
                for (int lcount = name.size() - 2; lcount >= 1; lcount--) {
                    lbuf.append(OU_PREFIX);
                    lbuf.append(name.get(lcount));
                    lbuf.append(COMMA);
                }
            }

            // Now, we have 1, and that's always and ou=
            lbuf.append(OU_PREFIX);
            lbuf.append(name.get(0));

            return DirectorySystem.convertStringToCompoundName(lbuf.toString(), COMMA);
        }
    }

    /**
     * Like translate, but every component gets "ou=": "a+b+c" gives "ou=c,ou=b,ou=a".
     */
    @Override
    public CompoundName translateToFolderName(CompoundName name) {
        if (name == null || name.size() == 0) {
            return name;
        } else {
            StringBuffer lbuf = new StringBuffer();
            if (name.size() > 1) { // If there is more than 1, we have some ou, too
                for (int lcount = name.size() - 1; lcount >= 1; lcount--) {
                    lbuf.append(OU_PREFIX);
                    lbuf.append(name.get(lcount));
                    lbuf.append(COMMA);
                }
            }

            // Now, we have 1, and that's always and ou=
            lbuf.append(OU_PREFIX);
            lbuf.append(name.get(0));

            return DirectorySystem.convertStringToCompoundName(lbuf.toString(), COMMA);
        }
    }

    /**
     * Undoes translate and translateToFolderName. It reverses the order and drops each component's
     * text up to the first '='. A component without '=' is kept whole, since indexOf returns -1.
     * Returns null if the name cannot be built with outSeparator.
     */
    @Override
    public CompoundName translateBack(CompoundName ldapName, String outSeparator) {
        if (ldapName == null || ldapName.size() == 0) {
            return ldapName;
        } else {
            try {
                Properties pro = new Properties();
                pro.setProperty("jndi.syntax.separator", outSeparator);
                // left_to_right keeps the components in the order they are added below.
                pro.setProperty("jndi.syntax.direction", "left_to_right");

                CompoundName cic_name = new CompoundName("", pro);

                for (int lcount = ldapName.size() - 1; lcount >= 0; lcount--) {
                    String lVal = ldapName.get(lcount);
                    lVal = lVal.substring(lVal.indexOf('=') + 1);
                    cic_name.add(lVal);
                }
                return cic_name;
            } catch (javax.naming.InvalidNameException in) {
                System.out.println("Invalid Name:" + in);
                return null;
            }
        }
    }

    // The simple testing method
    public static void main(String[] args) {
        try {
            CompoundName lName = DirectorySystem.convertStringToCompoundName("inforeach+eltrader+demo+test.xml", "+");
            LDAPNameTranslator translator = new LDAPNameTranslator();
            CompoundName translated = translator.translate(lName);
            CompoundName back = new LDAPNameTranslator().translateBack(translated, "+");
            System.out.println(lName);
            System.out.println(back);
        } catch (Exception lexc) {
            System.out.println(lexc);
        }
    }
}
