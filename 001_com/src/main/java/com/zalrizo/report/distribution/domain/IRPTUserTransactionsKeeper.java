package com.zalrizo.report.distribution.domain;

/**
 * Keeps the transactions of the users of the domain's reports.
 */
public interface IRPTUserTransactionsKeeper
{
  /**
   * Stores a user transaction with the keeper.
   */
  public void setTransaction(RPTUserTransaction transaction);
}
