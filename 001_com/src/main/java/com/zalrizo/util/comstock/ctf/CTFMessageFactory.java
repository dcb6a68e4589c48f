package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.comstock.IField;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds outgoing requests. Every request carries the message type in tag 5022 and the query id in
 * tag 5026, which the session uses to send the reply back to the caller.
 */
public class CTFMessageFactory {

	public static CTFMessage createLoginUserMessage(long queryTag, String login, String password) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Query Id I Identification of the query
		//User alphanum User name of the client
		//Password alphanum Password of the client
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "LoginUser");
        // The query id is also passed to the constructor, so getQueryTag() matches tag 5026
        // without a map lookup.
        fields[1] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
        fields[2] = new CTFField(CTF.TOKEN_USER_NAME, login);
        // This message carries the password in tag 5029; the session checks that tag to keep the
        // message out of debug logs.
        fields[3] = new CTFField(CTF.TOKEN_USER_PASSWORD, password);
		return new CTFMessage(queryTag, fields);
	}
	
	
	public static CTFMessage createQuerySnap(long queryTag, String symbol, Object symbolType) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Symbol Type I Token of the desired exchange
		//Symbol alphanum The symbol to request
		//Query Id I Identification of the query		
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "QuerySnap");
        // symbolType must not be null, since toString() is called on it directly.
        fields[1] = new CTFField(CTF.TOKEN_ENUM_SRC_ID, symbolType.toString());
        fields[2] = new CTFField(CTF.TOKEN_SYMBOL_TICKER, symbol);
        fields[3] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}

	public static CTFMessage createQueryDepth(long queryTag, String symbol, Object symbolType) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Symbol Type I Token of the desired exchange
		//Symbol alphanum The symbol to request
		//Query Id I Identification of the query		
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "QueryDepth");
        fields[1] = new CTFField(CTF.TOKEN_ENUM_SRC_ID, symbolType.toString());
        fields[2] = new CTFField(CTF.TOKEN_SYMBOL_TICKER, symbol);
        fields[3] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}	
	
	public static CTFMessage createSubscribe(long queryTag, String symbol, Object symbolType) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Symbol Type I Token of the desired exchange
		//Symbol alphanum The symbol to request
		//Query Id I Identification of the query		
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "Subscribe");
        fields[1] = new CTFField(CTF.TOKEN_ENUM_SRC_ID, symbolType.toString());
        fields[2] = new CTFField(CTF.TOKEN_SYMBOL_TICKER, symbol);
        fields[3] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}
	
	public static CTFMessage createQuerySnapAndSubscribe(long queryTag, String symbol, Object symbolType) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Symbol Type I Token of the desired exchange
		//Symbol alphanum The symbol to request
		//Query Id I Identification of the query		
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "QuerySnapAndSubscribe");
        fields[1] = new CTFField(CTF.TOKEN_ENUM_SRC_ID, symbolType.toString());
        fields[2] = new CTFField(CTF.TOKEN_SYMBOL_TICKER, symbol);
        fields[3] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}
	
	
	public static CTFMessage createUnsubscribe(long queryTag, String symbol, Object symbolType) {
		IField fields[] = new IField[4];

		//Message Type U To identify the message type.
		//Symbol Type I Token of the desired exchange
		//Symbol alphanum The symbol to request
		//Query Id I Identification of the query		
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "Unsubscribe");
        // Unsubscribe puts the symbol type and the symbol in tags 3130 and 3083, not in tags 4 and
        // 5 as the other symbol requests do.
        fields[1] = new CTFField(CTF.TOKEN_ENUM_SRC_UNDERLYING_ID, symbolType.toString());
        fields[2] = new CTFField(CTF.TOKEN_SYMBOL_UNDERLYING_TICKER, symbol);
        fields[3] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}	
	
	public static CTFMessage createCancel(long queryTag) {
		IField fields[] = new IField[2];
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "Cancel");
        fields[1] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}	
	
	public static CTFMessage createSelectOutput(long queryTag, String output) {
		IField fields[] = new IField[3];
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "SelectOutput");
        fields[1] = new CTFField(CTF.TOKEN_CSP_OUTPUT_TOKENS, output);
        fields[2] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}	
	
	//SelectAvailableTokens U To identify the message type
	public static CTFMessage createSelectAvailableTokens(long queryTag) {
		IField fields[] = new IField[2];
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "SelectAvailableTokens");
        fields[1] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}	
	
	//SelectUserTokens U To identify the message type
	//Token I Token number for the desired exchange (can have many of these fields) 
	public static CTFMessage createSelectUserTokens(long queryTag, int tokens[]) {
		List<IField> fields = new ArrayList<IField>();
        fields.add(new CTFField(CTF.TOKEN_QUERY_COMMAND, "SelectUserTokens"));
        
        // Each token is sent as its own tag-5035 field, but the message map keeps only the last
        // one; fields_ keeps them all, and toString() uses fields_.
        for(int i = 0;i<tokens.length;i++){
        	fields.add(new CTFField(CTF.TOKEN_CTF_TOKEN_NUM, tokens[i]));
        }
        fields.add(new CTFField(CTF.TOKEN_QUERY_TAG, queryTag));
		// The query id is added last, after all the token fields.
		return new CTFMessage(queryTag, fields.toArray(new IField[fields.size()]));
	}
	
	public static CTFMessage createTurnONStreamingMarketData(long queryTag) {
		IField fields[] = new IField[3];
		
		//Message Type U
		//To identify the message type. "SelectOutput"
		
		//StreamMarketData U
		//To turn ON or OFF the streaming messages. 
		
		//Query Id I
		//Identification of the query
				
        fields[0] = new CTFField(CTF.TOKEN_QUERY_COMMAND, "SelectOutput");
        // Same message type as createSelectOutput, but this sets tag 5018 to "ON" instead of tag
        // 5019.
        fields[1] = new CTFField(CTF.TOKEN_CSP_OUTPUT_STATE, "ON");
        fields[2] = new CTFField(CTF.TOKEN_QUERY_TAG, queryTag);
		return new CTFMessage(queryTag, fields);
	}
}
