package com.zalrizo.eltrader;

/**
 * Holds only integer field numbers, one named constant per field. The class is abstract and has no
 * members beyond these constants, so it is never instantiated. Callers either qualify the names as
 * ELT.fieldX or subclass it to use them unqualified. Every constant is a compile-time constant, so
 * javac copies its value into each class that reads it. Changing a number here does not reach
 * already-compiled callers until they are recompiled as well.
 */
abstract public class ELT {
    /**
     * Values in this file run upward by one from 366 to 770 with no gaps. A number is repeated
     * only where a second name is an alias for the same field. A new field name should take the
     * next free number, and a new alias should reuse the existing number. Both names in an alias
     * pair then compare equal, so code cannot tell which name was used to set a value.
     */
    final public static int fieldAllocPrice = 366;
    final public static int fieldQuoteSetValidUntilTime = 367;
    final public static int fieldQuoteEntryRejectReason = 368;
    final public static int fieldLastMsgSeqNumProcessed = 369;
    final public static int fieldOnBehalfOfSendingTime = 370;
    final public static int fieldRefTagID = 371;
    final public static int fieldRefMsgType = 372;
    final public static int fieldSessionRejectReason = 373;
    final public static int fieldBidRequestTransType = 374;
    final public static int fieldContraBroker = 375;
    final public static int fieldComplianceID = 376;
    final public static int fieldSolicitedFlag = 377;
    final public static int fieldExecRestatementReason = 378;
    final public static int fieldBusinessRejectRefID = 379;
    final public static int fieldBusinessRejectReason = 380;
    final public static int fieldGrossTradeAmt = 381;
    final public static int fieldNoContraBrokers = 382;
    final public static int fieldMaxMessageSize = 383;
    final public static int fieldNoMsgTypes = 384;
    final public static int fieldMsgDirection = 385;
    final public static int fieldNoTradingSessions = 386;
    final public static int fieldTotalVolumeTraded = 387;
    final public static int fieldDiscretionInst = 388;
    final public static int fieldDiscretionOffset = 389;
    /**
     * Alias of fieldDiscretionOffset with the same number, 389. Because the two are equal
     * constants, a switch over field numbers may hold a case for only one of them. Listing both is
     * a duplicate case label, which does not compile.
     */
    final public static int fieldDiscretionOffsetValue = 389;
    final public static int fieldBidID = 390;
    final public static int fieldClientBidID = 391;
    final public static int fieldListName = 392;
    final public static int fieldTotalNumSecurities = 393;
    /**
     * Alias of fieldTotalNumSecurities, both 393. Lookups by number cannot distinguish the two
     * names, so only one of them can be recovered from 393.
     */
    final public static int fieldTotNoRelatedSym = 393;
    final public static int fieldBidType = 394;
    final public static int fieldNumTickets = 395;
    final public static int fieldSideValue1 = 396;
    final public static int fieldSideValue2 = 397;
    final public static int fieldNoBidDescriptors = 398;
    final public static int fieldBidDescriptorType = 399;
    final public static int fieldBidDescriptor = 400;
    final public static int fieldSideValueInd = 401;
    final public static int fieldLiquidityPctLow = 402;
    final public static int fieldLiquidityPctHigh = 403;
    final public static int fieldLiquidityValue = 404;
    final public static int fieldEFPTrackingError = 405;
    final public static int fieldFairValue = 406;
    final public static int fieldOutsideIndexPct = 407;
    final public static int fieldValueOfFutures = 408;
    final public static int fieldLiquidityIndType = 409;
    final public static int fieldWtAverageLiquidity = 410;
    final public static int fieldExchangeForPhysical = 411;
    final public static int fieldOutSideMainCountryIndex = 412;
    final public static int fieldCrossPercent = 413;
    final public static int fieldProgRptReqs = 414;
    final public static int fieldProgPeriodInterval = 415;
    final public static int fieldIncTaxInd = 416;
    final public static int fieldNumBidders = 417;
    final public static int fieldTradeType = 418;
    /**
     * Alias of fieldTradeType, both 418. The same rule applies: a single case or map entry for 418
     * serves both names.
     */
    final public static int fieldBidTradeType = 418;
    final public static int fieldBasisPxType = 419;
    final public static int fieldNoBidComponents = 420;
    final public static int fieldCountry = 421;
    final public static int fieldTotNoStrikes = 422;
    final public static int fieldPriceType = 423;
    final public static int fieldDayOrderQty = 424;
    final public static int fieldDayCumQty = 425;
    final public static int fieldDayAvgPx = 426;
    final public static int fieldGTBookingInst = 427;
    final public static int fieldNoStrikes = 428;
    final public static int fieldListStatusType = 429;
    final public static int fieldNetGrossInd = 430;
    final public static int fieldListOrderStatus = 431;
    final public static int fieldExpireDate = 432;
    final public static int fieldListExecInstType = 433;
    final public static int fieldCxlRejResponseTo = 434;
    final public static int fieldUnderlyingCouponRate = 435;
    final public static int fieldUnderlyingContractMultiplier = 436;
    final public static int fieldContraTradeQty = 437;
    final public static int fieldContraTradeTime = 438;
    final public static int fieldClearingFirm = 439;
    final public static int fieldClearingAccount = 440;
    final public static int fieldLiquidityNumSecurities = 441;
    final public static int fieldMultiLegReportingType = 442;
    final public static int fieldStrikeTime = 443;
    final public static int fieldListStatusText = 444;
    final public static int fieldEncodedListStatusTextLen = 445;
    /**
     * fieldEncodedListStatusTextLen and fieldListStatusEncodedTextLen are two spellings of 445.
     * Changing one without the other would split a single field into two numbers.
     */
    final public static int fieldListStatusEncodedTextLen = 445;
    final public static int fieldEncodedListStatusText = 446;
    /**
     * fieldEncodedListStatusText and fieldListStatusEncodedText are two spellings of 446. It sits
     * directly after the length field at 445, and the two are kept one apart like the other
     * Encoded...Len / Encoded... pairs in this file (618/619 and 621/622).
     */
    final public static int fieldListStatusEncodedText = 446;
    final public static int fieldPartyIDSource = 447;
    final public static int fieldPartyID = 448;
    final public static int fieldTotalVolumeTradedDate = 449;
    final public static int fieldTotalVolumeTradedTime = 450;
    final public static int fieldNetChgPrevDay = 451;
    final public static int fieldPartyRole = 452;
    final public static int fieldNoPartyIDs = 453;
    final public static int fieldNoSecurityAltID = 454;
    final public static int fieldSecurityAltID = 455;
    final public static int fieldSecurityAltIDSource = 456;
    final public static int fieldNoUnderlyingSecurityAltID = 457;
    final public static int fieldUnderlyingSecurityAltID = 458;
    final public static int fieldUnderlyingSecurityAltIDSource = 459;
    final public static int fieldProduct = 460;
    final public static int fieldCFICode = 461;
    final public static int fieldUnderlyingProduct = 462;
    final public static int fieldUnderlyingCFICode = 463;
    final public static int fieldTestMessageIndicator = 464;
    final public static int fieldQuantityType = 465;
    final public static int fieldBookingRefID = 466;
    final public static int fieldIndividualAllocID = 467;
    final public static int fieldRoundingDirection = 468;
    final public static int fieldRoundingModulus = 469;
    final public static int fieldCountryOfIssue = 470;
    final public static int fieldStateOrProvinceOfIssue = 471;
    final public static int fieldLocaleOfIssue = 472;
    final public static int fieldNoRegistDtls = 473;
    final public static int fieldMailingDtls = 474;
    final public static int fieldInvestorCountryOfResidence = 475;
    final public static int fieldPaymentRef = 476;
    final public static int fieldDistribPaymentMethod = 477;
    final public static int fieldCashDistribCurr = 478;
    final public static int fieldCommCurrency = 479;
    final public static int fieldCancellationRights = 480;
    final public static int fieldMoneyLaunderingStatus = 481;
    final public static int fieldMailingInst = 482;
    final public static int fieldTransBkdTime = 483;
    final public static int fieldExecPriceType = 484;
    final public static int fieldExecPriceAdjustment = 485;
    final public static int fieldDateOfBirth = 486;
    final public static int fieldTradeReportTransType = 487;
    final public static int fieldCardHolderName = 488;
    final public static int fieldCardNumber = 489;
    final public static int fieldCardExpDate = 490;
    final public static int fieldCardIssNo = 491;
    final public static int fieldPaymentMethod = 492;
    final public static int fieldRegistAcctType = 493;
    final public static int fieldDesignation = 494;
    final public static int fieldTaxAdvantageType = 495;
    final public static int fieldRegistRejReasonText = 496;
    final public static int fieldFundRenewWaiv = 497;
    final public static int fieldCashDistribAgentName = 498;
    final public static int fieldCashDistribAgentCode = 499;
    final public static int fieldCashDistribAgentAcctNumber = 500;
    final public static int fieldCashDistribPayRef = 501;
    final public static int fieldCashDistribAgentAcctName = 502;
    final public static int fieldCardStartDate = 503;
    final public static int fieldPaymentDate = 504;
    final public static int fieldPaymentRemitterID = 505;
    final public static int fieldRegistStatus = 506;
    final public static int fieldRegistRejReasonCode = 507;
    final public static int fieldRegistRefID = 508;
    final public static int fieldRegistDetls = 509;
    final public static int fieldNoDistribInsts = 510;
    final public static int fieldRegistEmail = 511;
    final public static int fieldDistribPercentage = 512;
    final public static int fieldRegistID = 513;
    final public static int fieldRegistTransType = 514;
    final public static int fieldExecValuationPoint = 515;
    final public static int fieldOrderPercent = 516;
    final public static int fieldOwnershipType = 517;
    final public static int fieldNoContAmts = 518;
    final public static int fieldContAmtType = 519;
    final public static int fieldContAmtValue = 520;
    final public static int fieldContAmtCurr = 521;
    final public static int fieldOwnerType = 522;
    final public static int fieldPartySubID = 523;
    final public static int fieldNestedPartyID = 524;
    final public static int fieldNestedPartyIDSource = 525;
    final public static int fieldSecondaryClOrdID = 526;
    final public static int fieldSecondaryExecID = 527;
    final public static int fieldOrderCapacity = 528;
    final public static int fieldOrderRestrictions = 529;
    final public static int fieldMassCancelRequestType = 530;
    final public static int fieldMassCancelResponse = 531;
    final public static int fieldMassCancelRejectReason = 532;
    final public static int fieldTotalAffectedOrders = 533;
    final public static int fieldNoAffectedOrders = 534;
    final public static int fieldAffectedOrderID = 535;
    final public static int fieldAffectedSecondaryOrderID = 536;
    final public static int fieldQuoteType = 537;
    final public static int fieldNestedPartyRole = 538;
    final public static int fieldNoNestedPartyIDs = 539;
    final public static int fieldTotalAccruedInterestAmt = 540;
    final public static int fieldMaturityDate = 541;
    final public static int fieldUnderlyingMaturityDate = 542;
    final public static int fieldInstrRegistry = 543;
    final public static int fieldCashMargin = 544;
    final public static int fieldNestedPartySubID = 545;
    final public static int fieldScope = 546;
    final public static int fieldMDImplicitDelete = 547;
    final public static int fieldCrossID = 548;
    final public static int fieldCrossType = 549;
    final public static int fieldCrossPrioritization = 550;
    final public static int fieldOrigCrossID = 551;
    final public static int fieldNoSides = 552;
    final public static int fieldUsername = 553;
    final public static int fieldPassword = 554;
    final public static int fieldNoLegs = 555;
    final public static int fieldLegCurrency = 556;
    final public static int fieldTotalNumSecurityTypes = 557;
    /**
     * Alias of fieldTotalNumSecurityTypes, both 557. The next number, 558, belongs to
     * fieldNoSecurityTypes, so moving this pair would collide with it.
     */
    final public static int fieldTotNoSecurityTypes = 557;
    final public static int fieldNoSecurityTypes = 558;
    final public static int fieldSecurityListRequestType = 559;
    final public static int fieldSecurityRequestResult = 560;
    final public static int fieldRoundLot = 561;
    final public static int fieldMinTradeVol = 562;
    final public static int fieldMultiLegRptTypeReq = 563;
    final public static int fieldLegPositionEffect = 564;
    final public static int fieldLegCoveredOrUncovered = 565;
    final public static int fieldLegPrice = 566;
    final public static int fieldTradSesStatusRejReason = 567;
    final public static int fieldTradeRequestID = 568;
    final public static int fieldTradeRequestType = 569;
    final public static int fieldPreviouslyReported = 570;
    final public static int fieldTradeReportID = 571;
    final public static int fieldTradeReportRefID = 572;
    final public static int fieldMatchStatus = 573;
    final public static int fieldMatchType = 574;
    final public static int fieldOddLot = 575;
    final public static int fieldNoClearingInstructions = 576;
    final public static int fieldClearingInstruction = 577;
    final public static int fieldTradeInputSource = 578;
    final public static int fieldTradeInputDevice = 579;
    final public static int fieldNoDates = 580;
    final public static int fieldAccountType = 581;
    final public static int fieldCustOrderCapacity = 582;
    final public static int fieldClOrdLinkID = 583;
    final public static int fieldMassStatusReqID = 584;
    final public static int fieldMassStatusReqType = 585;
    final public static int fieldOrigOrdModTime = 586;
    final public static int fieldLegSettlmntTyp = 587;
    /**
     * fieldLegSettlmntTyp and fieldLegSettlType are both 587. Either name may appear in callers,
     * so both must stay and keep the same value.
     */
    final public static int fieldLegSettlType = 587;
    final public static int fieldLegFutSettDate = 588;
    /**
     * fieldLegFutSettDate and fieldLegSettlDate are both 588. As with 587, the older and newer
     * names must keep one shared value.
     */
    final public static int fieldLegSettlDate = 588;
    final public static int fieldDayBookingInst = 589;
    final public static int fieldBookingUnit = 590;
    final public static int fieldPreallocMethod = 591;
    final public static int fieldUnderlyingCountryOfIssue = 592;
    final public static int fieldUnderlyingStateOrProvinceOfIssue = 593;
    final public static int fieldUnderlyingLocaleOfIssue = 594;
    final public static int fieldUnderlyingInstrRegistry = 595;
    final public static int fieldLegCountryOfIssue = 596;
    final public static int fieldLegStateOrProvinceOfIssue = 597;
    final public static int fieldLegLocaleOfIssue = 598;
    final public static int fieldLegInstrRegistry = 599;
    final public static int fieldLegSymbol = 600;
    final public static int fieldLegSymbolSfx = 601;
    final public static int fieldLegSecurityID = 602;
    final public static int fieldLegSecurityIDSource = 603;
    final public static int fieldNoLegSecurityAltID = 604;
    final public static int fieldLegSecurityAltID = 605;
    final public static int fieldLegSecurityAltIDSource = 606;
    final public static int fieldLegProduct = 607;
    final public static int fieldLegCFICode = 608;
    final public static int fieldLegSecurityType = 609;
    final public static int fieldLegMaturityMonthYear = 610;
    final public static int fieldLegMaturityDate = 611;
    final public static int fieldLegStrikePrice = 612;
    final public static int fieldLegOptAttribute = 613;
    final public static int fieldLegContractMultiplier = 614;
    final public static int fieldLegCouponRate = 615;
    final public static int fieldLegSecurityExchange = 616;
    final public static int fieldLegIssuer = 617;
    final public static int fieldEncodedLegIssuerLen = 618;
    final public static int fieldEncodedLegIssuer = 619;
    final public static int fieldLegSecurityDesc = 620;
    final public static int fieldEncodedLegSecurityDescLen = 621;
    final public static int fieldEncodedLegSecurityDesc = 622;
    final public static int fieldLegRatioQty = 623;
    final public static int fieldLegSide = 624;
    final public static int fieldTradingSessionSubID = 625;
    final public static int fieldAllocType = 626;
    final public static int fieldNoHops = 627;
    final public static int fieldHopCompID = 628;
    final public static int fieldHopSendingTime = 629;
    final public static int fieldHopRefID = 630;
    final public static int fieldMidPx = 631;
    final public static int fieldBidYield = 632;
    final public static int fieldMidYield = 633;
    final public static int fieldOfferYield = 634;
    final public static int fieldClearingFeeIndicator = 635;
    final public static int fieldWorkingIndicator = 636;
    final public static int fieldLegLastPx = 637;
    final public static int fieldPriorityIndicator = 638;
    final public static int fieldPriceImprovement = 639;
    final public static int fieldPrice2 = 640;
    final public static int fieldLastForwardPoints2 = 641;
    final public static int fieldBidForwardPoints2 = 642;
    final public static int fieldOfferForwardPoints2 = 643;
    final public static int fieldRFQReqID = 644;
    final public static int fieldMktBidPx = 645;
    final public static int fieldMktOfferPx = 646;
    final public static int fieldMinBidSize = 647;
    final public static int fieldMinOfferSize = 648;
    final public static int fieldQuoteStatusReqID = 649;
    final public static int fieldLegalConfirm = 650;
    final public static int fieldUnderlyingLastPx = 651;
    final public static int fieldUnderlyingLastQty = 652;
    final public static int fieldSecDefStatus = 653;
    final public static int fieldLegRefID = 654;
    final public static int fieldContraLegRefID = 655;
    final public static int fieldSettlCurrBidFxRate = 656;
    final public static int fieldSettlCurrOfferFxRate = 657;
    final public static int fieldQuoteRequestRejectReason = 658;
    final public static int fieldSideComplianceID = 659;
    final public static int fieldAcctIDSource = 660;
    final public static int fieldAllocAcctIDSource = 661;
    final public static int fieldBenchmarkPrice = 662;
    final public static int fieldBenchmarkPriceType = 663;
    final public static int fieldConfirmID = 664;
    final public static int fieldConfirmStatus = 665;
    final public static int fieldConfirmTransType = 666;
    final public static int fieldContractSettlMonth = 667;
    final public static int fieldDeliveryForm = 668;
    final public static int fieldLastParPx = 669;
    final public static int fieldNoLegAllocs = 670;
    final public static int fieldLegAllocAccount = 671;
    final public static int fieldLegIndividualAllocID = 672;
    final public static int fieldLegAllocQty = 673;
    final public static int fieldLegAllocAcctIDSource = 674;
    final public static int fieldLegSettlCurrency = 675;
    final public static int fieldLegBenchmarkCurveCurrency = 676;
    final public static int fieldLegBenchmarkCurveName = 677;
    final public static int fieldLegBenchmarkCurvePoint = 678;
    final public static int fieldLegBenchmarkPrice = 679;
    final public static int fieldLegBenchmarkPriceType = 680;
    final public static int fieldLegBidPx = 681;
    final public static int fieldLegIOIQty = 682;
    final public static int fieldNoLegStipulations = 683;
    final public static int fieldLegOfferPx = 684;
    final public static int fieldLegOrderQty = 685;
    final public static int fieldLegPriceType = 686;
    final public static int fieldLegQty = 687;
    final public static int fieldLegStipulationType = 688;
    final public static int fieldLegStipulationValue = 689;
    final public static int fieldLegSwapType = 690;
    final public static int fieldPool = 691;
    final public static int fieldQuotePriceType = 692;
    final public static int fieldQuoteRespID = 693;
    final public static int fieldQuoteRespType = 694;
    final public static int fieldQuoteQualifier = 695;
    final public static int fieldYieldRedemptionDate = 696;
    final public static int fieldYieldRedemptionPrice = 697;
    final public static int fieldYieldRedemptionPriceType = 698;
    final public static int fieldBenchmarkSecurityID = 699;
    final public static int fieldReversalIndicator = 700;
    final public static int fieldYieldCalcDate = 701;
    final public static int fieldNoPositions = 702;
    final public static int fieldPosType = 703;
    final public static int fieldLongQty = 704;
    final public static int fieldShortQty = 705;
    final public static int fieldPosQtyStatus = 706;
    final public static int fieldPosAmtType = 707;
    final public static int fieldPosAmt = 708;
    final public static int fieldPosTransType = 709;
    final public static int fieldPosReqID = 710;
    final public static int fieldNoUnderlyings = 711;
    final public static int fieldPosMaintAction = 712;
    final public static int fieldOrigPosReqRefID = 713;
    final public static int fieldPosMaintRptRefID = 714;
    final public static int fieldClearingBusinessDate = 715;
    final public static int fieldSettlSessID = 716;
    final public static int fieldSettlSessSubID = 717;
    final public static int fieldAdjustmentType = 718;
    final public static int fieldContraryInstructionIndicator = 719;
    final public static int fieldPriorSpreadIndicator = 720;
    final public static int fieldPosMaintRptID = 721;
    final public static int fieldPosMaintStatus = 722;
    final public static int fieldPosMaintResult = 723;
    final public static int fieldPosReqType = 724;
    final public static int fieldResponseTransportType = 725;
    final public static int fieldResponseDestination = 726;
    final public static int fieldTotalNumPosReports = 727;
    final public static int fieldPosReqResult = 728;
    final public static int fieldPosReqStatus = 729;
    final public static int fieldSettlPrice = 730;
    final public static int fieldSettlPriceType = 731;
    final public static int fieldUnderlyingSettlPrice = 732;
    final public static int fieldUnderlyingSettlPriceType = 733;
    final public static int fieldPriorSettlPrice = 734;
    final public static int fieldNoQuoteQualifiers = 735;
    final public static int fieldAllocSettlCurrency = 736;
    final public static int fieldAllocSettlCurrAmt = 737;
    final public static int fieldInterestAtMaturity = 738;
    final public static int fieldLegDatedDate = 739;
    final public static int fieldLegPool = 740;
    final public static int fieldAllocInterestAtMaturity = 741;
    final public static int fieldAllocAccruedInterestAmt = 742;
    final public static int fieldDeliveryDate = 743;
    final public static int fieldAssignmentMethod = 744;
    final public static int fieldAssignmentUnit = 745;
    final public static int fieldOpenInterest = 746;
    final public static int fieldExerciseMethod = 747;
    final public static int fieldTotNumTradeReports = 748;
    final public static int fieldTradeRequestResult = 749;
    final public static int fieldTradeRequestStatus = 750;
    final public static int fieldTradeReportRejectReason = 751;
    final public static int fieldSideMultiLegReportingType = 752;
    final public static int fieldNoPosAmt = 753;
    final public static int fieldAutoAcceptIndicator = 754;
    final public static int fieldAllocReportID = 755;
    final public static int fieldNoNested2PartyIDs = 756;
    final public static int fieldNested2PartyID = 757;
    final public static int fieldNested2PartyIDSource = 758;
    final public static int fieldNested2PartyRole = 759;
    final public static int fieldNested2PartySubID = 760;
    final public static int fieldBenchmarkSecurityIDSource = 761;
    final public static int fieldSecuritySubType = 762;
    final public static int fieldUnderlyingSecuritySubType = 763;
    final public static int fieldLegSecuritySubType = 764;
    final public static int fieldAllowableOneSidednessPct = 765;
    final public static int fieldAllowableOneSidednessValue = 766;
    final public static int fieldAllowableOneSidednessCurr = 767;
    final public static int fieldNoTrdRegTimestamps = 768;
    final public static int fieldTrdRegTimestamp = 769;
    /**
     * Highest number defined here. There are 405 distinct numbers from 366 to 770, so a lookup
     * array indexed by value minus 366 would need 405 slots. Nine of these numbers carry two names
     * each.
     */
    final public static int fieldTrdRegTimestampType = 770;

}
