package com.zalrizo.eltrader.engine.fix.crypt;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTDispatcher;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.engine.fix.message.FIXMessageRep;
import com.zalrizo.eltrader.message.ELTBadCRCException;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IStringValueConfigProvider;
import com.zalrizo.util.crypt.CryptException;
import com.zalrizo.util.crypt.PGPUtil;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is responsible for handling the FIX "EncryptionMethod":
 * encryption and decryption of messages (PGP/DES, DES) and MD5 signatures.
 */
public class FIXEncryptionHandler implements IFIXEncryptionHandler
{  
    final static private boolean verboseLogging = false;  // turn this to true to get some verbose debug messages
    final static private int hexKeyLength = 16;
    final static public String DUMMY_SIGNATURE = "0123456789123456";
    final static public String PASS_SIGNATURE = "0123456789123456";

    private final IELTDispatcher dispatcher;
    
    public FIXEncryptionHandler(IELTDispatcher dispatcher) 
    {
        this.dispatcher = dispatcher;
    }

    private static boolean initialized = false;
    private static void ensureInitialized() 
    {
        if (!initialized) {
            synchronized(FIXEncryptionHandler.class) {
                initialized = true;
            }
        }
    }

    public final void setConnectionProperties(XMLData connectionProperties) 
    {
        encryptionProperties_ = connectionProperties.getDocumentPart("Encryption", false);
        encryptionMethod_ = Integer.MAX_VALUE;
        sessionInfo_ = null;
        passwordProvider_ = null;
    }

    // perform check separately from setConnectionProperties()
    public void checkConnectionProperties(XMLData newConnectionProperties) throws CryptException  {
        checkEncryptionProperties(newConnectionProperties.getDocumentPart("Encryption", false), true);        
    }

    public void startNewSession() {
        encryptionMethod_ = Integer.MAX_VALUE; // reset the encryption method so we will get its value from Logon message
    }

    protected void checkEncryptionProperties(XMLData newEncryptionProperties, boolean doPortCheck) throws CryptException 
    {
        if (null == newEncryptionProperties)  {  // new connection properties have no encryption part 
                    return;    // then everything's ok, nothing to do more here
        }

        int newEncryptionMethod = extractEncryptionMethod(newEncryptionProperties);
        boolean changed = false;
        String errors = "";
        if (encryptionMethod_ != newEncryptionMethod) {
            errors += "Encryption method used by peer is " + encryptionMethod_ + " but method " + newEncryptionMethod + " is set in config! ";
            changed = true;
        }

        if (encryptionMethod_ == FIX.ENCRYPTMETHOD_PGP_DES || encryptionMethod_ == FIX.ENCRYPTMETHOD_PGP_DES_MD5)
        {
            String newCounterPgpId = extractCounterPgpId(newEncryptionProperties);
            if (null != newCounterPgpId) {
                String currentCounterPgpId = this.counterPgpId_;
                // the current counter pgp ID may have a " <...>" part; compare only what precedes it
                if (null != this.counterPgpId_) {
                    int openBrace = this.counterPgpId_.indexOf(" <");
                    if ( openBrace > 0) {
                        currentCounterPgpId = this.counterPgpId_.substring(0, openBrace);
                    }
                }

                if (!newCounterPgpId.equals(currentCounterPgpId)) {
                    changed = true;
                    errors += "Counter pgp ID is   " + this.counterPgpId_ + " but " + newCounterPgpId + " is set in config! ";  
                }
            }
        }

        if (doPortCheck && encryptionMethod_!=FIX.ENCRYPTMETHOD_NONE_OR_OTHER && connectionPort_!=0)  {  // if not 0 - compare the #s
            int i = 0, p = 0;
            for (; i<8 && portBinding_[i]==' '; i++);  // skip the 0..n  spaces at the beginning
            for (; i<8 && portBinding_[i]>='0' && portBinding_[i]<='9'; i++)  {  // read the port #
                p = 10 * p + (portBinding_[i] - '0');
            }

            if (connectionPort_ != p) {
                changed = true;
                errors += "cnannel binding port # " + p + " came, but should be " + connectionPort_;
            }
        }

        if (changed) {
            errorLogger().write(errors);
            throw new CryptException(errors);
        }

        return;
    }

    public final void setConnectionPort(int connectionPort) {
        connectionPort_ = connectionPort;
    }

    public final int getEncryptionMethod() {
        return encryptionMethod_;
    }

    public ELTMessage encryptMessage(ELTMessage message) throws IOException, CryptException
    {
        if (encryptionMethod_ == Integer.MAX_VALUE) {
            initEncryptionMethod(extractEncryptionMethod(encryptionProperties_));
        }
        if (FIX.ENCRYPTMETHOD_NONE_OR_OTHER == encryptionMethod_) {
            return message;
        }
        ELTMessage encryptedMessage = ELTMessageFactory.createMessageWithoutDefaultValues(message.msgType(), message.protocolVersion());
        // ensure whole message unencrypted fields come first
        final int[][] wholeMessageUnencryptedFields = message.getMetaData().getWholeMessageUnencryptedFields();
        for (int i = wholeMessageUnencryptedFields.length - 1; i >= 0; i--) {
            encryptedMessage.getFields().addFieldsFromGroup(message.getFields(), wholeMessageUnencryptedFields[i]);
        }
            
        formatter.formatMessageForEncryption(
                (ELTIndexedFieldGroup) message.getFields().getInternalContent(), 
                dispatcher.getConnectionConfig().getSubSecondPrecision(), 
                ELTEngineUtil.getTimePrecisionSchema(message));

        final String unencryptedMessage = formatter.getMessageString();
        String encryptedMessageData;
        if (message.msgType().equals(ELT.msgLogon)) {
            if (null == sessionInfo_) {
                createSessionInfo(connectionPort_);
            }
            encryptedMessage.setFieldValue(98, encryptionMethod_);
            encryptedMessageData = encryptLogonMessageData(unencryptedMessage);
        } else {
            encryptedMessageData = DESencryptMessageData(unencryptedMessage, false);
        }

        encryptedMessage.getFields().setRawDataFieldValue(91, encryptedMessageData);
        encryptedMessage.getFieldValue(9).clear(); // so that formater will re-generate the body length with actual value

        if (null != md5_) {
            encryptedMessage.setRawDataFieldValue(89, DUMMY_SIGNATURE );
            formatter.formatMessageWithBodyLengthAndCheckSumGeneration(
                    (ELTIndexedFieldGroup) encryptedMessage.getFields().getInternalContent(), 
                    dispatcher.getConnectionConfig().getSubSecondPrecision(), 
                    ELTEngineUtil.getTimePrecisionSchema(encryptedMessage));
            final String message2 = formatter.getMessageString();

            final String signatureFieldValue = createSignature(message2.substring(0, message2.length() - signatureSuffixLength));
            encryptedMessage.setRawDataFieldValue(89, signatureFieldValue);
        }

        encryptedMessage.getFieldValue(10).clear();  // so that formater will generate the actual check sum
        return encryptedMessage;
    }

    public ELTMessage decryptMessage(ELTMessage message, AccessibleByteArrayOutputStream srcBuffer, boolean doEncryptionPropertiesChecks) 
    throws BadInputStreamException, ELTBadCRCException, IOException, CryptException 
    {
        boolean isLogon = message.msgType().equals(ELT.msgLogon);
        if (isLogon)  {
            final int newEncryptionMethod = message.getFieldValueIfSet(98).intValue();
            if (encryptionMethod_ != newEncryptionMethod) {
                if (encryptionMethod_ != Integer.MAX_VALUE) {
                    final String errorDesc="Encryption method can not be changed during the session";
                    final String methodIS = "EncryptionMethod was: "+encryptionMethod_;
                    final String methodWas= "EncryptionMethod in logon message: "+newEncryptionMethod;

                    errorLogger().write(new Object[]{errorDesc,methodIS,methodWas});
                    throw new CryptException(errorDesc);  // can not change encryption method if get the logon message with different EncryptMethod
                } else {
                    initEncryptionMethod(newEncryptionMethod);
                }
            }
        } else if (Integer.MAX_VALUE== encryptionMethod_) {
            final String errorDesc="First received message is not logon";  // encryption method value comes in Logon message
            errorLogger().write(new Object[]{errorDesc, message});
            throw new CryptException(errorDesc);
        }

        if (FIX.ENCRYPTMETHOD_NONE_OR_OTHER == encryptionMethod_) {  // message is unencrypted
            return message;
        }

        final ELTField encryptedFields = (ELTField) message.getFields().removeField(91);
        message.getFields().removeField(90);

        if( encryptedFields == null ) {
            final String errorDesc="SecureData field is not present in message";
            errorLogger().write(new Object[]{errorDesc, message});
            throw new CryptException(errorDesc);
        }
        
        ELTValue encodedEncryptedFelds= encryptedFields.getValue();
        if (encodedEncryptedFelds.isNull())  {
            errorLogger().write(new Object[]{"SecureData field is empty in message: " , message});
            throw new CryptException("SecureData field must have a value in each message");
        }

        String encryptedMessage = encodedEncryptedFelds.stringValue();
        String decodedFields;  // encrypted fields
        
        if (isLogon) {
            decodedFields = decryptLogonMessageData(encryptedMessage);
        } else {
            decodedFields = DESdecryptMessageData(encryptedMessage, false);
        }
        
        if (debugLogger().isEnabled() && ((debugLogger().getOutputLevel() == 2))) {
            debugLogger().write("FIXEncryptionHandler.decryptMessage(), decrypted fields ", decodedFields);
        }

        ELTMessage newmessage = ELTMessageFactory.createMessageWithoutDefaultValues(
                message.msgType(), message.protocolVersion());
        newmessage.setFields(decodedFields + 10 + '=' + message.getFieldValue(10).stringValue() + '\u0001');
        ELTFieldGroup decryptedFields = newmessage.getFields();
        message.getFields().addFieldsFromGroup(decryptedFields);
        
        if (isLogon) {
            final String sessionInfo = message.getFieldValue(96).stringValue();
            if (null == sessionInfo_ || !sessionInfo.equals(sessionInfo_)){
                if (null != sessionInfo_) {
                    debugLogger().write("Correspondent changed session info for DES encryption");
                }
                setSessionInfo(sessionInfo);
            }
        }

        final ELTValue encodedSignature = message.getFields().getFieldValueIfSet(89);
        if (null != md5_)  {
            if (null != encodedSignature) {
                checkSignature(srcBuffer.getBuffer(), 0, srcBuffer.size(), encodedSignature.stringValue());
            } else {
                errorLogger().write(new Object[]{"SecureData field is empty in message ", message}); throw new CryptException("secureData field is empty");
            }
        }

        if (null != encodedSignature) {
            message.getFields().removeField(89);
            message.getFields().removeField(93);
        }

        message.getFields().removeField(91);
        if (isLogon) {
            message.getFields().removeField(96);
            message.getFields().removeField(95);
        }

        if (isLogon && doEncryptionPropertiesChecks) {
            checkEncryptionProperties(encryptionProperties_, false);  // pass extra flag false, so that it will not compare ports binding
        }
        
        return message;
    }

    public void checkSignature(String message, String signature){
        message = dropTrailingFields(message);
        String mySignature = createSignature(message);
        if( !signaturesMatch(mySignature, signature)) {
            String errorDesc = "Signature doesn't match, message";
            errorLogger().write(new Object[]{errorDesc, message});
            throw new CryptException("Signature doesn't match!");
        }
    }

    static private int signatureSuffixLength = "".length();
    public void checkSignature(byte[] messageBytes, int start, int length, String signature) {
        String mySignature;
        mySignature = createSignature(messageBytes, start, length - signatureSuffixLength);   // the trailing suffix is not signed
        if( !signaturesMatch(mySignature, signature)) {
            errorLogger().write(new Object[]{"Signature '"+mySignature+"' doesn't match, message: ", ELTAsciiUtilityFunctions.asciiBytesToString(messageBytes, start, length-1)});
            throw new CryptException("Signature doesn't match!");
        }
    }

    private static boolean signaturesMatch(String expected, String actual) {
        if (null == expected || null == actual || expected.length() != actual.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < expected.length(); i++) {
            diff |= expected.charAt(i) ^ actual.charAt(i);
        }
        return diff == 0;
    }

    public String encryptLogonMessageData(String logonMessageStringFields) {
        final int sessionInfoLength = 24;
        String sessionFields = logonMessageStringFields +
                95 + "=" + sessionInfoLength + ELT.DELIMITER + 96 + "=" + sessionInfo_ + ELT.DELIMITER;
        String sessionFieldsEncrypted=null;
        if (encryptionMethod_==FIX.ENCRYPTMETHOD_PGP_DES || encryptionMethod_==FIX.ENCRYPTMETHOD_PGP_DES_MD5) {
            if (null == counterPgpId_) {  // counter pgp id is known either from received logon message, or from connection properties
                counterPgpId_ = extractCounterPgpId(encryptionProperties_);
                if (counterPgpId_ == null){
                    String s = "counterPgpId is not specified";
                    errorLogger().write(s);
                    throw new BadConfigInfoException(s);
                }
            }
            byte sessionFieldsEncryptedBytes[] = pgp_.encryptAndSign(UtilityFunctions.stringToBytes(sessionFields), counterPgpId_);
            sessionFieldsEncrypted = UtilityFunctions.bytesToString(sessionFieldsEncryptedBytes);
        }
        else if (encryptionMethod_==FIX.ENCRYPTMETHOD_DES) {
            sessionFieldsEncrypted = DESencryptMessageData(sessionFields, true);
        }

        return sessionFieldsEncrypted;
    }

    public String decryptLogonMessageData(String encryptedMessageData) {
        String logonMessageStringFields=null;
        if (encryptionMethod_==FIX.ENCRYPTMETHOD_PGP_DES || encryptionMethod_==FIX.ENCRYPTMETHOD_PGP_DES_MD5) {
            byte encryptedMessageBytes[] = UtilityFunctions.stringToBytes(encryptedMessageData);
            byte logonMessageStringFieldsBytes[] = pgp_.decryptAndVerify(encryptedMessageBytes);
            logonMessageStringFields = UtilityFunctions.bytesToString(logonMessageStringFieldsBytes);
            counterPgpId_ = pgp_.getCorrespondentID();  
            debugLogger().write("FIXEncryptionHandler.decryptLogonData() message came from '" + counterPgpId_ + "'.");
        }
        else if (encryptionMethod_==FIX.ENCRYPTMETHOD_DES) {
            logonMessageStringFields = DESdecryptMessageData(encryptedMessageData, true);
        }

        return logonMessageStringFields;
    }

    public String DESencryptMessageData(String messageData, boolean isUsingMasterKey) {
        if (debugLogger().isEnabled() && ((debugLogger().getOutputLevel() == 2) || verboseLogging)) {
            debugLogger().write("FIXEncryptionHandler.encryptMessageData()", messageData);
        }
        messageData = padMessageForDES(messageData);
        final byte bytesToSend[] = UtilityFunctions.stringToBytes(messageData);
        final byte encryptedBytesToSend[] = DESencrypt(bytesToSend, isUsingMasterKey);
        return UtilityFunctions.bytesToString(encryptedBytesToSend);
    }

    public String DESdecryptMessageData(String encryptedMessageData, boolean isUsingMasterKey) {
        final byte encryptedMessageBytes[] = UtilityFunctions.stringToBytes(encryptedMessageData);
        final byte decryptedMessageBytes[] = DESdecrypt(encryptedMessageBytes, isUsingMasterKey);
        final String decryptedMessage = UtilityFunctions.bytesToString(decryptedMessageBytes);
        final int lastFieldStart = decryptedMessage.lastIndexOf(ELT.DELIMITER);
        if (lastFieldStart < decryptedMessage.length()-8) { // too big distance between last field separator and end of data
            errorLogger().write(new Object[]{"Trailing field separator not found", encryptedMessageData});
            throw new CryptException("Invalid encrypted message: trailing field separator not found");
        }
        return decryptedMessage.substring(0, lastFieldStart + 1);  // strip padding off    
    }

    public synchronized String createSignature(String message) {
        startSignature();
        continueSignature(UtilityFunctions.stringToBytes(message));
        return UtilityFunctions.bytesToString(finishSignature());
    }

    public synchronized String createSignature(byte[] messageBytes, int start, int length) {
        startSignature();
        continueSignature(messageBytes, start, length);
        return UtilityFunctions.bytesToString(finishSignature());
    }

    public void createSessionInfo(int port) {
        Key key = null;
        try {
            key = KeyGenerator.getInstance("DES").generateKey();
        } catch (Exception e) {
            errorLogger().write(e);
            throw new CryptException(e);
        }
        byte[] sessionInfo_ = new byte[24];
        byte[] buf = key.getEncoded();
        System.arraycopy(buf, 0, sessionInfo_, 0, 8);

        // create 8 bytes of actual random initial vector for DES encryption
        try {
            new SecureRandom().nextBytes(buf);
        } catch (Exception e) {
            throw new CryptException(e);
        }
        System.arraycopy(buf, 0, sessionInfo_, 8, 8);

        String s1 = " " + port + "       ";
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte) s1.charAt(i);
        }
        System.arraycopy(buf, 0, sessionInfo_, 16, 8);

        setSessionInfo(UtilityFunctions.bytesToString(sessionInfo_));
    }

    public void initEncryptionMethod(int encryptionMethod)  {

        encryptionMethod_ = encryptionMethod;
        pgp_ = null;
        counterPgpId_ = null;
        masterKey_ = null;
        masterIV_ = null;
        md5_ = null;
        sessionInfo_ = null;

        if (FIX.ENCRYPTMETHOD_NONE_OR_OTHER == encryptionMethod_) {  // encryption is not used with this counter part
            return;
        }

        ensureInitialized();
        try {
            cipher_= Cipher.getInstance("DES/CBC/NoPadding");
            if (FIX.ENCRYPTMETHOD_PGP_DES == encryptionMethod_ || FIX.ENCRYPTMETHOD_PGP_DES_MD5 == encryptionMethod_) {
                String id = null;
                String password = null;
                if (null != encryptionProperties_) {
                    id = encryptionProperties_.getAttributeStringValue(ELTEngineDefs.CFG_PGP_ID);
                    password = getPasswordProvider().getAttributeStringValue(encryptionProperties_);  // by default taken from the same place = from attr-s of <Encryption> section of config file
                }
                if (null == id || null == password) {
                    String s = "pgp ID or password is not specified";
                    throw new BadConfigInfoException(s);
                }
                pgp_ = new PGPUtil(id, password);
            }
            if (FIX.ENCRYPTMETHOD_PGP_DES_MD5 == encryptionMethod_ || FIX.ENCRYPTMETHOD_PEM_DES_MD5 == encryptionMethod_) {
                md5_ = MessageDigest.getInstance("MD5");
            }
            if (FIX.ENCRYPTMETHOD_DES == encryptionMethod_) {
                byte[] masterKeyBytes, masterIVbytes;
                String DESmasterKeyHex = null, MasterIVhex= null;

                String fakePassword = getPasswordProvider().getAttributeStringValue(encryptionProperties_);
                if (null != fakePassword) {
                    int idx = fakePassword.indexOf(PASS_IV_SEPARATOR);
                    if (idx > 0) {
                        DESmasterKeyHex = fakePassword.substring(0, idx);
                        MasterIVhex = fakePassword.substring(idx+1);
                    }
                }

                if (null == DESmasterKeyHex || null == MasterIVhex) {    // same as for pgp - this data comes fake in password field with " " (space) separator
                    String s = "DES master key or Encryption IV is not specified";
                    throw new BadConfigInfoException(s);
                }

                if (DESmasterKeyHex.length()!= hexKeyLength || MasterIVhex.length()!= hexKeyLength) {
                    String s = "DESMasterKey and  MasterIV hex strings should be "+ hexKeyLength + " chars long";
                    throw new BadConfigInfoException(s);
                }
                masterKeyBytes = UtilityFunctions.hexStringToBytes(DESmasterKeyHex);
                DESKeySpec keySpec = new DESKeySpec(masterKeyBytes);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                masterKey_ = keyFactory.generateSecret(keySpec);

                masterIVbytes = UtilityFunctions.hexStringToBytes(MasterIVhex);
                masterIV_ = new IvParameterSpec(masterIVbytes);

            } else if (FIX.ENCRYPTMETHOD_PGP_DES == encryptionMethod_ || FIX.ENCRYPTMETHOD_PGP_DES_MD5 == encryptionMethod_) {
                // existing  pgp should be already generated by now
            } else {
                String s = "Unsupported encryption method was requested " + encryptionMethod;
                throw new CryptException(s);
            }
        } catch (Exception e) {
            errorLogger().write(e);
            throw new CryptException(e);
        }
    }

    public void setSessionInfo(String sessionInfo) 
    {
        if (24 != sessionInfo.length()) {
            throw new CryptException("Invalid SessionInfo field length");
        }
        sessionInfo_ = sessionInfo;

        byte infoBytes[] = UtilityFunctions.stringToBytes(sessionInfo);
        try  {
            DESKeySpec keySpec = new DESKeySpec(infoBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            sessionKey_ = keyFactory.generateSecret(keySpec);
            encryptionIV_ = new IvParameterSpec(infoBytes, 8, 8);
            decryptionIV_ = new IvParameterSpec(infoBytes, 8, 8);
            System.arraycopy(infoBytes, 16, portBinding_, 0, 8);  // port binding
            System.arraycopy(infoBytes, 0, keyMaterial_, 0, 8);  // for MD5
        } catch (Exception e) {
            errorLogger().write(e);
            throw new CryptException(e);
        }
    }

    // this method is used for drop MAC Length and MAC fields which aren't included in message during generating it.
    public String dropTrailingFields(String str)  {
        int i = str.length() - 1;
        int trailerStart = i - (FIXMessageRep.ENDING.length() + 3);
        if (str.regionMatches(trailerStart, FIXMessageRep.ENDING, 0, FIXMessageRep.ENDING.length()))     {   
            i -= FIXMessageRep.ENDING.length() + 3;
        }
        int i0;
        i0 = str.lastIndexOf(ELT.DELIMITER, i-16-1);
        int macFieldStart              = str.lastIndexOf(ELT.DELIMITER, i0-1);
        str = str.substring(0, macFieldStart+1); // delete MAC length and MAC fields

        return str;
    }

    // DES will encrypt only multiple of 8 bytes, need to do some padding
    protected String padMessageForDES(String encryptedMessage) {  
        encryptedMessage = (encryptedMessage + "").substring(0, (encryptedMessage.length() + 7) & ~7);// multiple of 8
        return encryptedMessage;
    }

    synchronized protected byte[] DESencrypt(byte cleartext[], boolean isUsingMasterKey)
        {
            try {
                cipher_.init(Cipher.ENCRYPT_MODE, isUsingMasterKey? masterKey_ : sessionKey_, isUsingMasterKey? masterIV_ : encryptionIV_);
                byte[] cipherbytes = cipher_.doFinal(cleartext);
                if (!isUsingMasterKey) {
                    encryptionIV_ = new IvParameterSpec(cipherbytes, cipherbytes.length-8, 8);      // use last byte block of encrypted data as IV for next encryption operation
                }
                return cipherbytes;
            } catch (Exception e) {
                errorLogger().write(e);
                throw new CryptException(e);
            }
        }

    synchronized protected byte[] DESdecrypt(byte cipherbytes[], boolean isUsingMasterKey)
    {
            try {
                cipher_.init(Cipher.DECRYPT_MODE, isUsingMasterKey? masterKey_ : sessionKey_, isUsingMasterKey? masterIV_ : decryptionIV_);
                byte[] plaintext = cipher_.doFinal(cipherbytes);
                if (!isUsingMasterKey) {
                    decryptionIV_ = new IvParameterSpec(cipherbytes, cipherbytes.length-8, 8);      // use last byte block of encrypted data as IV for next decryption operation
                }
                return plaintext;
            } catch (Exception e) {
                errorLogger().write(e);
                throw new CryptException(e);
            }
        }

    protected void startSignature() {
        md5_.reset();
        md5_.update(keyMaterial_);
    }

    protected void continueSignature(byte[] dataToSign) {
        md5_.update(dataToSign);
    }

    protected void continueSignature(byte[] dataToSign, int start, int length) {
        md5_.update(dataToSign, start, length);
    }

    protected byte[] finishSignature() {
        return md5_.digest(keyMaterial_);
    }

    protected int extractEncryptionMethod(XMLData connProp)  
    {
        int encryptionMethod = FIX.ENCRYPTMETHOD_NONE_OR_OTHER;
        if (null != connProp) {
            encryptionMethod = connProp.getAttributeIntValue("encryptionMethod", FIX.ENCRYPTMETHOD_NONE_OR_OTHER);
        }
        return encryptionMethod;
    }

    protected String extractCounterPgpId(XMLData connProp)  
    {
        return null==connProp? null: connProp.getAttributeStringValue(ELTEngineDefs.CFG_COUNTER_PGP_ID,null); 
    }

    protected ILogger errorLogger()
    {
        return ELTSystem.getLogFacility().error();
    }

    protected ILogger debugLogger() 
    {
        return ELTSystem.getLogFacility().debug();
    }

    class DefaultPasswordProvider implements IStringValueConfigProvider 
    {
        public String getAttributeStringValue(XMLData connProperties){
            if (FIX.ENCRYPTMETHOD_DES == encryptionMethod_) {
                final String DESmasterKeyHex = connProperties.getAttributeStringValue("DESMasterKey", null);
                final String MasterIVhex     = connProperties.getAttributeStringValue(ELTEngineDefs.CFG_MASTER_IV, null) ;
                return DESmasterKeyHex + PASS_IV_SEPARATOR + MasterIVhex;
            } else {
                return connProperties.getAttributeStringValue("pgpPassword");
            }
        }
    }

    protected IStringValueConfigProvider getPasswordProvider()
    {
        if (null != passwordProvider_) {
            return passwordProvider_;
        }
        // if we have a custom provider in config  - will try to create it
        String passwordProviderClassName = encryptionProperties_.getAttributeStringValue("pgpPasswordProvider", null);
        if (null != passwordProviderClassName) {
            try {
                passwordProvider_ = (IStringValueConfigProvider) Class.forName(passwordProviderClassName).newInstance();                
            } catch (Exception e) {
                errorLogger().write(this, new Object[]{"Will use default encryption handler. Failed to create ", passwordProviderClassName, ": ", e});
            }
        }
        if (null == passwordProvider_) {
            passwordProvider_ = new DefaultPasswordProvider();
        }
                
        return passwordProvider_;
    }

    
    protected static String PASS_IV_SEPARATOR = " "; // string to separate key and IV in "password" field of DES config

    protected XMLData encryptionProperties_;
    protected int connectionPort_;
    protected int encryptionMethod_ = Integer.MAX_VALUE;
    protected Cipher cipher_ = null;
    protected MessageDigest md5_ = null;
    protected PGPUtil pgp_ = null;
    protected String counterPgpId_ = null;
    protected Key sessionKey_ = null;
    protected IvParameterSpec encryptionIV_ = null;
    protected IvParameterSpec decryptionIV_ = null;
    protected byte[] portBinding_ = new byte[8];
    protected byte[] keyMaterial_ = new byte[8];
    protected String sessionInfo_ = null;
    protected Key masterKey_ = null;
    protected IvParameterSpec masterIV_ = null;
    protected IStringValueConfigProvider passwordProvider_ = null;  // one could provide his own way to get password and MasterKey
    private ELTIndexedFixFormatter formatter = new ELTIndexedFixFormatter();
}
