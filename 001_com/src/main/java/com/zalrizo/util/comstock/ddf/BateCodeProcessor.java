/*
 * Decodes the tokens of one quote update into typed fields. process is called once per token and
 * dispatches on the token's leading letter, and for 'f' and 'g' also on a following numeric code.
 * It parses prices, volumes, dates, times, exchange sources and octal-coded text. Each parsed
 * field goes into the per-update storage map under its tag. Most helpers also write the field into
 * the IFieldProvider state, which keeps the latest value of each field across updates and supplies
 * the price divisor and volume multiplier. After the tokens, finish joins dates with times, drops
 * trade data older than the stored trade time, and derives the ask and bid times and the bid/ask
 * midpoint.
 */
package com.zalrizo.util.comstock.ddf;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.DefaultFieldProvider;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IExchange;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.icl.ICL;
import com.zalrizo.util.comstock.icl.ICLExchange;
import com.zalrizo.util.comstock.icl.ICLField;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BateCodeProcessor {

	/**
	 * All four formats parse in the JVM default time zone, the same zone finish uses to rebuild
	 * its calendars, so the hour and minute of a parsed time survive the merge.
	 */
	protected SimpleDateFormat csDateFormat_MMDDYY = new SimpleDateFormat("MMddyy");
	protected SimpleDateFormat csDateFormat_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat csDateFormat_HHMM = new SimpleDateFormat("HHmm");
	protected SimpleDateFormat csDateFormat_HHMMSS = new SimpleDateFormat("HHmmss");


	/**
	 * Expects a non-empty token whose first character selects the field; an empty string throws
	 * from charAt, and an unrecognised letter leaves storage untouched. The sub-parsers strip the
	 * leading letters or non-digits themselves, so most cases pass the whole token.
	 */
	public void process(String raw, IFieldProvider state, IntToObjectHashMap storage, IExchange exchange) throws ComStockException {
		switch (raw.charAt(0)) {
		case 'a': {
			// setSource reads the second character of the same token: a digit means the update's
			// own exchange, and anything else is looked up as a regional exchange code.
			storage.put(ICL.ASK, setPriceField(raw, ICL.ASK, state));
			storage.put(ICL.ASKMKT, setSource(raw, ICL.ASKMKT, state, exchange));
			break;
		}
		case 'b': {
			storage.put(ICL.BID, setPriceField(raw, ICL.BID, state));
			storage.put(ICL.BIDMKT, setSource(raw, ICL.BIDMKT, state, exchange));
			break;
		}
		case 'c': {
			storage.put(ICL.CURRENT, setPriceField(raw, ICL.CURRENT, state));
			break;
		}
		case 'd': {
			storage.put(ICL.DATE, setDateField(raw, ICL.DATE, state, csDateFormat_YYYYMMDD));
			break;
		}
		case 'e': {
			storage.put(ICL.OPNINT, setVolumeField(raw, ICL.OPNINT, state));
			break;
		}

		case 'f': {
			// processF returns null for codes it does not handle or for a date that fails to
			// parse, and nothing is stored in that case.
			ICLField result = processF(raw, state);
			if (null != result) {
				storage.put(result.getTag(), result);
			}
			break;
		}
		case 'g': {
			ICLField result = processG(raw, state);
			if (null != result) {
				storage.put(result.getTag(), result);
			}
			break;
		}
		case 'h': {
			storage.put(ICL.HIGH, setPriceField(raw, ICL.HIGH, state));
			break;
		}

		case 'i': {
			storage.put(ICL.INC_VOL, setVolumeField(raw, ICL.INC_VOL, state));
			storage.put(ICL.TRADEMKT, setSource(raw, ICL.TRADEMKT, state, exchange));
			break;
		}
		case 'j': {
			storage.put(ICL.BIDSIZE, setVolumeField(raw, ICL.BIDSIZE, state));
			storage.put(ICL.BIDMKT, setSource(raw, ICL.BIDMKT, state, exchange));
			break;
		}
		case 'k': {
			storage.put(ICL.ASKSIZE, setVolumeField(raw, ICL.ASKSIZE, state));
			storage.put(ICL.ASKMKT, setSource(raw, ICL.ASKMKT, state, exchange));
			break;
		}
		case 'l': {
			storage.put(ICL.LOW, setPriceField(raw, ICL.LOW, state));
			break;
		}

		case 'm': {
			// The payload after 'm' is decoded pairwise from octal, and the state's own CUR field
			// object is updated in place before being placed in storage.
			IField field = state.getField(ICL.CUR);
			String oct = convertOctalString(raw.substring(1));
			field.getValue().setValue(oct);
			storage.put(field.getTag(), field);
			break;
		}
		case 'n': {
			storage.put(ICL.CHANGE, setPriceField(raw, ICL.CHANGE, state));
			break;
		}

		case 'o': {
			storage.put(ICL.OPEN, setPriceField(raw, ICL.OPEN, state));
			break;
		}

		case 't': {
			// The previous trade price must be read before setPriceField overwrites TRADE_PRICE in
			// state; e.g. 10.25 followed by 10.50 sets the trend to 1, and 10.50 followed by 10.25
			// sets it to -1.
			double lastBid = state.getField(ICL.TRADE_PRICE).getValue().doubleValue();
			ICLField field = setPriceField(raw, ICL.TRADE_PRICE, state);
			double currentBid = field.doubleValue();
			storage.put(field.getTag(), field);
			storage.put(ICL.TRADEMKT, setSource(raw, ICL.TRADEMKT, state, exchange));
			//set trend field from the price change
			IField trend = state.getField(ICL.TICTREND_IND);

			// An unchanged price leaves the trend as it was and does not add it to storage.
			if (lastBid > currentBid) {
				trend.getValue().setValue(-1);
				storage.put(trend.getTag(), trend);
			} else if (lastBid < currentBid) {
				trend.getValue().setValue(1);
				storage.put(trend.getTag(), trend);
			}
			break;
		}

		case 'v': {
			storage.put(ICL.CUM_VOL, setVolumeField(raw, ICL.CUM_VOL, state)); 
			break;
		}
		case 'y': {
			storage.put(ICL.Y_CLOSE, setPriceField(raw, ICL.Y_CLOSE, state));
			break;
		}
		case 'z': {
			// The second character selects which time the token carries, so a 'z' token needs at
			// least two characters.
			switch (raw.charAt(1)) {
			case 'a':
			case 'k': 
				storage.put(ICL.ASK_TIME, setTimeField(raw, ICL.ASK_TIME, state));
				break;
			case 'b':
			case 'j':
				storage.put(ICL.BID_TIME, setTimeField(raw, ICL.BID_TIME, state));
				break;
			default:
				//generic modified date/time
				storage.put(ICL.TRADE_TIME, setTimeField(raw, ICL.TRADE_TIME, null));
				break;
			}
			break;
		}
		}
	}

	/**
	 * Must run after process has handled every token of one update, with the same state and
	 * storage. The trade merge comes first because only an accepted trade time is written back to
	 * state.
	 */
	public void finish(IFieldProvider state, IntToObjectHashMap storage, IExchange exchange) throws ComStockException {
		//combine trade date (140) and trade time (141)
		TimeZone tz = TimeZone.getDefault();
		ICLField lttd0 = (ICLField) storage.get(ICL.TRADE_DATE);
		ICLField ltt0 = (ICLField) storage.get(ICL.TRADE_TIME);
		if (ltt0 != null) {

			Calendar date = new GregorianCalendar(tz);
			// Without a trade date in this update, the calendar keeps the current date in the
			// default zone, so the time is placed on today.
			if (lttd0 != null) {
				date.setTime(new Date(lttd0.timeValue()));
			}
			Calendar time = new GregorianCalendar(tz);
			time.setTime(new Date(ltt0.timeValue()));
			// Only the time of day is kept from the time field; year, month and day come from the
			// date, both read in the zone the formats parse in.
			time.set(Calendar.YEAR, date.get(Calendar.YEAR));
			time.set(Calendar.MONTH, date.get(Calendar.MONTH));
			time.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
			ltt0.setValue(time.getTime().getTime());
			ICLField ltt0prev = (ICLField) state.getField(ICL.TRADE_TIME);
			//reject data which is older than the stored trade time
			if (ltt0prev.longValue() > ltt0.longValue()) {
				storage.remove(ICL.TRADE_DATE);
				storage.remove(ICL.TRADE_TIME);
				storage.remove(ICL.TRADE_PRICE);
				storage.remove(ICL.INC_VOL);
			} else {
				// Only an accepted trade updates the stored date and time that later updates are
				// compared against.
				if (lttd0 != null) {
					state.setField(lttd0);
				}
				state.setField(ltt0);
			}
		}
		//combine quote date (142) and quote time (143)
		ICLField qtd0 = (ICLField) storage.get(ICL.QUOTE_DATE);
		ICLField qt0 = (ICLField) storage.get(ICL.QUOTE_TIME);
		// Quote times are merged the same way but are never rejected for being older.
		if (qt0 != null) {
			Calendar date = new GregorianCalendar(tz);
			if (qtd0 != null) {
				date.setTime(new Date(qtd0.timeValue()));
			}
			Calendar time = new GregorianCalendar(tz);
			time.setTime(new Date(qt0.timeValue()));

			time.set(Calendar.YEAR, date.get(Calendar.YEAR));
			time.set(Calendar.MONTH, date.get(Calendar.MONTH));
			time.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

			qt0.setValue(time.getTime().getTime());
		}
		//derive ask and bid time fields from the quote time
		{
			ICLField quoteTime = (ICLField)storage.get(ICL.QUOTE_TIME);
			if (quoteTime != null) {
				ICLField ask = (ICLField)storage.get(ICL.ASK);
				ICLField bid = (ICLField)storage.get(ICL.BID);
				ICLField askVolume = (ICLField)storage.get(ICL.ASKSIZE);
				ICLField bidVolume = (ICLField)storage.get(ICL.BIDSIZE);
				// A side gets a time only when this update carried its price or its size. Both
				// sides copy the merged quote time, so this block must run after the merge above.
				if (ask != null || askVolume != null) {
					ICLField ask0 = new ICLField(ICL.ASK_TIME, quoteTime);
					state.setField(ask0);
					storage.put(ICL.ASK_TIME, ask0);
				}
				if (bid != null || bidVolume != null) {
					ICLField bid0 = new ICLField(ICL.BID_TIME, quoteTime);
					state.setField(bid0);
					storage.put(ICL.BID_TIME, bid0);
				}
			}
		}
		//calculate average value of Bid and Ask values
		{
			ICLField ask = (ICLField)storage.get(ICL.ASK);
			ICLField bid = (ICLField)storage.get(ICL.BID);
			// The midpoint uses the state values, so a side missing from this update contributes
			// its last stored value; e.g. a stored ask of 10.50 and a new bid of 10.30 give 10.40.
			if (ask != null || bid != null) {
				double average = (state.getField(ICL.ASK).getValue().doubleValue() + state.getField(ICL.BID).getValue().doubleValue()) / 2;
				ICLField avg = new ICLField(ICL.MID, average);
				state.setField(avg);
				storage.put(ICL.MID, avg);
			}
		}
	}

	//parse the digits following the prefix as a date
	protected ICLField setDateField(String raw, int tag, IFieldProvider state, SimpleDateFormat format) {
		int i = 0;

		// A token with no digit runs past its end and throws StringIndexOutOfBoundsException.
		while(!Character.isDigit(raw.charAt(i)))
			i++;

		String time = new String(raw.substring(i));

		ICLField result = null;
		try {
			// An unparsable value makes this method return null with state unchanged.
			// SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
			// failing. A null state keeps the result out of state.
			Date date0 = format.parse(time);
			result = new ICLField(tag, date0);
			if (state != null) {
				state.setField(result);
			}
		} catch (ParseException ex) {
			//do nothing;
		}
		return result;
	}

	//parse the digits following the prefix as a time
	protected ICLField setTimeField(String raw, int tag, IFieldProvider state) {
		int i = 0;
		Date date = null;

		while(!Character.isDigit(raw.charAt(i)))
			i++;

		String time = new String(raw.substring(i));
		try {
			// The length picks the format: 3 or 4 digits are hours and minutes, and 5 or 6 add
			// seconds, with a leading zero added to odd lengths; e.g. "930" becomes "0930", which
			// is 09:30. Any other length, or a parse failure, leaves date null, but the field is
			// still created and returned.
			switch (time.length()) {
			case 3:
				time = '0' + time; // pad hours with a leading 0
				date = csDateFormat_HHMM.parse(time);
				break;
			case 4:
				date = csDateFormat_HHMM.parse(time);
				break;
			case 5:
				time = '0' + time; // pad hours with a leading 0
			// Case 5 falls through to here after padding.
			case 6: 
				date = csDateFormat_HHMMSS.parse(time);
				break;
			}
		} catch (ParseException ex) {
			//do nothing;
		}
		// The parsed time lies on the formats' default epoch day, and finish later moves it onto
		// the real date.
		ICLField result = new ICLField(tag, date);
		if (state != null) {
			state.setField(result);
		}
		return result;
	}

	/**
	 * Strips the leading letters, then reads an optional sign that picks the scale: '+' multiplies
	 * by 10000, '-' by 1, and no sign uses the state's VOLUME_MULTIPLIER. For example, "v+12"
	 * gives 120000 and "v-12" gives 12, because the sign itself is dropped.
	 */
	protected ICLField setVolumeField(String raw, int tag, IFieldProvider state) throws ComStockException {
		int i = 0;

		//skip leading lowercase letters
		while(Character.isLowerCase(raw.charAt(i)))
			i++;

		int multiplier = 1;

		switch (raw.charAt(i)) {
		case '+':
			multiplier = 10000;
		// The '+' case falls through to here, so its sign is skipped as well.
		case '-':
			i++;
			break;
		default:
			multiplier = state.getField(ICL.VOLUME_MULTIPLIER).getValue().intValue();
			break;
		}
		// parseDouble throws NumberFormatException if anything other than a number remains.
		ICLField result = new ICLField(tag, Double.parseDouble(raw.substring(i)) * multiplier);
		state.setField(result);
		return result;
	}

	/**
	 * Splits the text into two-digit octal codes, padding an odd length with a leading 0, and maps
	 * each code through octalToChar. For example, "102" becomes "0102", codes 1 and 2, giving
	 * "AB". A pair that is not octal becomes -1 and so '?'.
	 */
	protected String convertOctalString(String s) {
		StringBuffer sb = new StringBuffer();
		int cint;
		String digit = null;  // input padded to an even number of octal digits

		int l = 0;
		if (s.length() % 2 == 0){
			digit = s; 
			l = s.length();
		} else {
			digit = "0" + s;
			l = s.length() + 1;
		}

		for (int i = 0; i < l; i += 2) {
			cint = -1;
			try {
				cint = Integer.parseInt(digit.substring(i, i + 2), 8);
			} catch (Exception e) {
			}
			sb.append(octalToChar(cint));
		}

		return sb.toString();
	}

	/**
	 * Code 0 is a space, codes from 1 count up from 'A', and codes from 33 count up from 'a'; e.g.
	 * octal 41 is 33 and gives 'a'. Two octal digits reach at most 63, and a negative input gives
	 * '?'.
	 */
	protected char octalToChar(int cint) {
		char c = '?';
		if (cint == 0) {
			c = ' ';
		}
		else if (cint >= 1 && cint <= 32) {
			c = (char) ('A' + cint - 1);
		}
		if (cint > 32 && cint <= 72) {
			c = (char) ('a' + cint - 33);
		}
		return c;
	}

	/**
	 * Returns null with state unchanged when the token has one character, or when a non-digit
	 * source code has no entry in ExchangeMap. The lookup key pairs the provider id of the
	 * update's exchange, which must be an ICLExchange.Id, with that character.
	 */
	protected ICLField setSource(String raw, int tag, IFieldProvider state, IExchange exchange) throws ComStockException {
		ICLField result = null; 
		if (raw.length() > 1) {
			char tag0 = raw.charAt(1);
			if (Character.isDigit(tag0)) {
				result = new ICLField(tag, exchange.getAppId());
				state.setField(result);
			} else {
				ICLExchange.Id sourceId = new ICLExchange.Id(
						(byte)(((ICLExchange.Id)exchange.getProviderId()).getId()), 
						(byte)tag0
				);
				IExchange exch = ExchangeMap.getById(sourceId);
				if (exch != null) {
					result = new ICLField(tag, exch.getAppId());
					state.setField(result);
				} else {
					GlobalSystem.getLogFacility().error().write(new Object[]{"Exchange with id ", sourceId, " not fount in exchange config"});
				}
			}
		}
		return result;
	}

	/**
	 * Throws ComStockException when state holds no non-negative divisor indicator, so an 'f'
	 * divisor code must come before the first price. Every indicator value reaches the default
	 * branch, so the NaN start value is always replaced.
	 */
	protected ICLField setPriceField(String raw, int tag, IFieldProvider state) throws ComStockException {
		double value = Double.NaN;

		int i = 0;
		//skip leading lowercase letters
		while(Character.isLowerCase(raw.charAt(i)))
			i++;

		IField field = state.getField(ICL.DIVISOR_IND);

		if (field == null || field.getValue().intValue() < 0) {
			throw new ComStockException("Price format field is not set!");
		}

		// Indicator n divides by 10^n, e.g. n=2 turns "12345" into 123.45. Values above 9 (code 71
		// sets 9 plus its payload) divide the same way.
		switch (field.getValue().intValue()) {
		//fixed decimal reported
		case 0: 
		case 1: 
		case 2: 
		case 3: 
		case 4: 
		case 5: 
		case 6: 
		case 7: 
		case 8: 
		case 9: 
		default:
			double divisor = 1;
			for (int n = field.getValue().intValue(); n > 0; n--) {
				divisor *= 10;
			}
			value = Double.parseDouble(raw.substring(i)) / divisor;
			break;
		}

		ICLField result = new ICLField(tag, value);
		state.setField(result);
		return result;
	}

	/**
	 * Only codes 3 and 4 yield a trend field; any other code returns null, and process then stores
	 * nothing.
	 */
	protected ICLField processG(String raw, IFieldProvider state) throws ComStockException {
		ICLField result = null;
		switch (parseCode(raw)) {
		case 3: //up tick
			result = new ICLField(ICL.TICTREND_IND, 1);
			state.setField(result);
			break;
		case 4: //down tick
			result = new ICLField(ICL.TICTREND_IND, -1);
			state.setField(result);
			break;
		}
		return result;
	}

	/**
	 * Codes below 10 set the price divisor directly. For the other handled codes, the payload
	 * starts at index 4, after the letter, two code digits and one more character; e.g.
	 * "f28,12345" yields VWAP from "12345".
	 */
	protected ICLField processF(String raw, IFieldProvider state) throws ComStockException {
		ICLField result = null;
		int fcode = parseCode(raw);

		switch (fcode) {
		case 0: 
		case 1: 
		case 2: 
		case 3: 
		case 4: 
		case 5: 
		case 6: 
		case 7: 
		case 8: 
		case 9:
			result = new ICLField(ICL.DIVISOR_IND, fcode);
			state.setField(result);
			break;
		case 10:
			result = setPriceField(raw.substring(4), ICL.PCT_CHANGE, state);
			break;
		case 15: // date format YYYYMMDD
			result = setDateField(raw.substring(4), ICL.ACTIVITY_DATE, state, csDateFormat_YYYYMMDD);
			break;
		case 16:
			result = setTimeField(raw.substring(4), ICL.ACTIVITY_TIME, state);
			break;
		case 17: // date format YYYYMMDD
			result = setDateField(raw.substring(4), ICL.PREV_TRADE_DATE, state, csDateFormat_YYYYMMDD);
			break;
		case 19:
			result = new ICLField(ICL.TRADE_BLOCKS, Integer.parseInt(raw.substring(4)));
			state.setField(result);
			break;
		case 20: // date format YYYYMMDD
			result = setDateField(raw.substring(4), ICL.SETTLE_DATE, state, csDateFormat_YYYYMMDD);
			break;
		case 23: // date format YYYYMMDD
			// Trade date and time are built without touching state; finish decides whether to
			// store them after comparing them with the previous trade time.
			result = setDateField(raw.substring(4), ICL.TRADE_DATE, null, csDateFormat_YYYYMMDD);
			break;
		case 24:
			result = setTimeField(raw.substring(4), ICL.TRADE_TIME, null);
			break;
		case 26:
			result = setDateField(raw.substring(4), ICL.QUOTE_DATE, state, csDateFormat_YYYYMMDD);
			break;
		case 27: 
			result = setTimeField(raw.substring(4), ICL.QUOTE_TIME, state);
			break;
		case 28:
			result = setPriceField(raw.substring(4), ICL.VWAP, state);
			break;
		case 54: // date format MMDDYY
			result = setDateField(raw.substring(4), ICL.EXP_DATE, state, csDateFormat_MMDDYY);
			break;
		case 55:
			result = setPriceField(raw.substring(4), ICL.STRIKE_PRICE, state);
			break;
		case 58:
			result = setPriceField(raw.substring(4), ICL.Y_CLOSE, state);
			break;
		case 66:
			// Like the other codes, the payload is taken to start at index 4 of the raw string.
			result = new ICLField(ICL.MARKET_MAKER_CODE, convertOctalString(raw.substring(4)));
			state.setField(result);
			break;
		case 68:
			result = setVolumeField(raw.substring(4), ICL.REGIONAL_VOLUME, state);
			break;
		case 71: //divisor
			// Extends the divisor past 9; e.g. a payload of 3 gives indicator 12, which divides
			// prices by 10^12.
			result = new ICLField(ICL.DIVISOR_IND, (9 + Integer.parseInt(raw.substring(4))));
			state.setField(result);
			break;
		case 72:
			// All three flags are cleared first so at most one stays set; payloads other than 0, 1
			// and 3 leave result null.
			state.getField(ICL.IS_CYCLE).getValue().setValue(false);
			state.getField(ICL.IS_QUERY_RESPONSE).getValue().setValue(false);
			state.getField(ICL.IS_QUESTIONABLE_TRADE).getValue().setValue(false);
			switch (Integer.parseInt(raw.substring(4))) {
			case 0:
				result = new ICLField(ICL.IS_CYCLE, true);
				break;
			case 1:
				result = new ICLField(ICL.IS_QUERY_RESPONSE, true);
				break;
			case 3:
				result = new ICLField(ICL.IS_QUESTIONABLE_TRADE, true);
				break;
			default:
				break;
			}
			state.setField(result);
			break;
		case 73:
			result = new ICLField(ICL.DELAY_MINS, Integer.parseInt(raw.substring(4)));
			state.setField(result);
			break;
		case 79:
			result = new ICLField(ICL.SALE_COND1, Integer.parseInt(raw.substring(4)));
			state.setField(result);
			break;
		case 88:
			result = new ICLField(ICL.ORDER_IDENTIFIER, Integer.parseInt(raw.substring(4)));
			state.setField(result);
			break;
		case 89:
			result = setPriceField(raw.substring(4), ICL.LIMIT_HIGH, state);
			break;
		case 90:
			result = setPriceField(raw.substring(4), ICL.LIMIT_LOW, state);
			break;
		case 94:
			result = setPriceField(raw.substring(4), ICL.REGIONAL_CURRENT, state);
			break;

		}
		return result;
	}

	private int parseCode(String raw) {
		// Starts after the first character, skips non-digits and returns the digit run that
		// follows; e.g. "f28,123" yields 28. A token with no digit there throws
		// StringIndexOutOfBoundsException.
		int i = 1;       

		// extract the numeric code that follows the first character
		while (!Character.isDigit(raw.charAt(i)))
			i++;
		int n = i+1;
		while (n < raw.length() && Character.isDigit(raw.charAt(n)))
			n++;
		return Integer.parseInt(raw.substring(i, n));
	}

	/**
	 * Delegates to a DefaultFieldProvider and prints each get and set of DIVISOR_IND to standard
	 * output; other tags pass through without output.
	 */
	private static class TestProvider implements IFieldProvider {
		private DefaultFieldProvider provider;

		public TestProvider() {
			provider = new DefaultFieldProvider();
		}

		@Override
		public void setField(IField field) {
			switch (field.getTag()) {
			case ICL.DIVISOR_IND:
				System.out.println("        set DIVISOR_IND = " + field.getValue().integerValue());
				break;
			}
			provider.setField(field);
		}

		@Override
		public IField getField(int tag) {
			switch (tag) {
			case ICL.DIVISOR_IND:
				System.out.println("        get DIVISOR_IND = " + provider.getField(tag).getValue().integerValue());
				break;
			}
			return provider.getField(tag);
		}

	}
}
