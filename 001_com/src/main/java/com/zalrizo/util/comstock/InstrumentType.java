/*
 * Integer codes for instrument types, arranged in groups. Each group has a base value, and most of
 * that group's codes contain the base bit plus low bits of their own. EQUITY, INDEX, FUTURE,
 * OPTION, FIXED_INCOME, FUND and FOREX each use a single bit, 0x100, 0x200, 0x400, 0x800, 0x1000,
 * 0x2000 and 0x4000, and some codes combine these bits.
 */
package com.zalrizo.util.comstock;

public class InstrumentType
{
        // Group Equity
        public static final int EQUITY            = 0x100;
        /**
         * Every equity code keeps the 0x100 bit: 0x101 is 0x100 plus 0x01, and 0x10C sets both the
         * 0x04 and 0x08 low bits.
         */
        public static final int COMMON_STOCK      = 0x101;
        public static final int PREFERRED_STOCK   = 0x102; 
        public static final int WARRANT           = 0x104; 
        public static final int PREMIUM           = 0x108; 
        public static final int TRUST             = 0x10C; 
        public static final int RIGHT             = 0x10E; 
        public static final int WARRANT_RIGHT     = 0x10F; 

        // Group Index
        public static final int INDEX             = 0x200;

        // Group Future
        public static final int FUTURE            = 0x400; 
        public static final int FUTURE_SPREAD     = 0x401;          
        
        // Group Option
        public static final int OPTION            = 0x800;
        /**
         * Option codes combine the OPTION bit with another group's bit: 0x900 is 0x800 | 0x100
         * (EQUITY), 0xA00 is 0x800 | 0x200 (INDEX), and 0xC00 is 0x800 | 0x400 (FUTURE).
         */
        public static final int EQUITY_OPTION     = 0x900;
        public static final int INDEX_OPTION      = 0xA00; 
        public static final int FUTURE_OPTION     = 0xC00; 
        
        //Group Fixed Income
        public static final int FIXED_INCOME      = 0x1000;
        /**
         * Below 0x1000, the fixed-income codes use one low bit each, except MBS: 0x1003 sets the
         * same low bits as 0x1001 and 0x1002.
         */
        public static final int BOND              = 0x1001; 
        public static final int CONVERTIBLE_BOND  = 0x1002; 
        public static final int MBS               = 0x1003;
        public static final int GOV_BOND          = 0x1004;
        public static final int CORP_BOND         = 0x1008; 
        public static final int US_AGENCY_BOND    = 0x1010;
        public static final int US_TREASURY_BILL  = 0x1020; 
        public static final int US_TREASURY_COUPON= 0x1040; 
        public static final int MONEY_MARKET      = 0x1080; 
        public static final int CD                = 0x1100; 
        // Group Fund
        public static final int FUND              = 0x2000; 
        public static final int EXCHANGE_TRADED_FUNDS = 0x2001; 
        
        // Group Foreign Exchange
        public static final int FOREX             = 0x4000; 
        public static final int FOREX_FRA         = 0x4001; 
        public static final int FOREX_DEPOSIT     = 0x4002; 
        /**
         * 0x4400 is the FOREX bit 0x4000 together with the FUTURE bit 0x400.
         */
        public static final int FOREX_FORWARD     = 0x4400; 
        
        // Group Statistics
        public static final int STATISITCS        = 0x5000; 
        /**
         * 0xFFFF sets all sixteen low bits, so it contains the bits of every code above.
         */
        public static final int MISCELLANEOUS     = 0xFFFF; 
}
