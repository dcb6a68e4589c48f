package com.zalrizo.util.crypt;

import com.zalrizo.util.UtilityFunctions;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;

/**
 * Generates and prints an encoded key
 *
 * Parameters(optionally):
 * algorithm: 'DES' by default, or any other to be supported by the current provider
 * provider name: '' (not specified)(i.e. take default provider name) by default;
 *                'SunJCE' registers com.sun.crypto.provider.SunJCE explicitly
 * provider class name: provider class to be registered before the key generator is created
 * -listProviders: lists the available providers and their algorithms
 *                      
 * If any error produced try to add appropriate classes path to the classpath
 */
public class KeyGeneratorUtil {
    private static final String LIST_PROVIDERS_OPTION = "-listProviders";
    
	/**
     * @param args 0 - algorithm; 1 - provider name; 2 - provider class name;
	 */
    public static void main(String[] args) {
        try {
            // With no arguments only the usage is printed, and generation still proceeds with all
            // defaults.
            if (args.length == 0){
                System.out.println("parameters: [algorithm_name] [provider_name] [provider_full_class_path] [" +
                LIST_PROVIDERS_OPTION+
                "]");
                System.out.println("default values: algorithm_name: DES"+
                ";  provider_name: "+
                "jre_default_provider_name; provider_full_class_path: jre_default_provider_class_name");
            }
            
            // Options starting with "-" are taken out of the list, so positional arguments keep
            // their indexes wherever an option appears. Unknown options are silently ignored.
            java.util.List<String> list = new ArrayList<String>();
            for (String arg : args){
                if (arg.startsWith("-")){
                    // The option is matched case-insensitively and may appear more than once,
                    // printing the list each time.
                    if (LIST_PROVIDERS_OPTION.equalsIgnoreCase(arg)){
                        System.out.println("List of available providers and algorithms:");
                        Provider[] providers = Security.getProviders();
                        for (Provider p : providers){
                            System.out.println("==========================================");
                            System.out.println("Provider class: "+p.getClass());
                            System.out.println("Provider name: "+p.getName());
                            System.out.println("    Algorithms:");
                            for (Provider.Service service : p.getServices()){
                                System.out.println("        "+service.getAlgorithm());
                            }    
                        }
                    }
                }
                else{
                    list.add(arg);
                }
            }
            // Positional arguments from here on: 0 algorithm, 1 provider name, 2 provider class
            // name.
            String[] args_ = list.toArray(new String[0]);
            
            String algorithmName_ = "DES";
            if (args_.length >= 1){
                algorithmName_ = args_[0];
            }
            System.out.println("Requested algorithm: "+algorithmName_);
            
            String providerName_ = null;
            if (args_.length >= 2){
                providerName_ = args_[1];
            }
            System.out.println("Requested provider name: "+(providerName_ != null ? providerName_ : " default"));
            // if SunJCE (which is default provider) we should add it explicitly
            if (providerName_!=null && providerName_.equals("SunJCE")){
                // addProvider appends to the end of the provider list and does nothing if a
                // provider with that name is already installed.
                Security.addProvider((Provider)Class.forName(providerClassName).newInstance());
            }
            
            if (args_.length > 2){
                String providerClassName_ = args_[2];
                // This is for standard providers.
                // While the application can add its own provider codes in the same way
                System.out.println("Requested provider class name: "+providerClassName_);
                // The provider is added before getInstance, so argument 1 may name a provider
                // supplied only by this class.
                Security.addProvider((Provider)Class.forName(providerClassName_).newInstance());
            }
                        
            KeyGenerator keyGen_ = null;
            // Without a provider name the first installed provider that supports the algorithm is
            // used. With one, getInstance fails if no provider of that name is installed.
            if (providerName_ == null){
                keyGen_ = KeyGenerator.getInstance(algorithmName_);
            }
            else{
                keyGen_ = KeyGenerator.getInstance(algorithmName_,providerName_);
            }
            // These lines show what was actually resolved, which can differ from what was
            // requested when no provider was named.
            System.out.println("Actual algorithm: "+keyGen_.getAlgorithm());
            System.out.println("Actual provider name: "+keyGen_.getProvider().getName());
            System.out.println("Actual provider class: "+keyGen_.getProvider().getClass());

            System.out.println("generating...");
            Key key = keyGen_.generateKey();
            byte[] bytes = key.getEncoded();
            String str = UtilityFunctions.bytesToHexString(bytes);
            System.out.println(str);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /** provider class name */
    private static String providerClassName = "com.sun.crypto.provider.SunJCE";
}
