package com.zalrizo.report.util;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.IRPTStateQueryProvider;

/**
 * Implementation of {@link IRPTStateQueryProvider} that provides a constant
 * query. This means the same query object is returned on each call to
 * {@link #getStateQuery()}.
 *
 */
public final class RPTConstantStateQueryProvider implements IRPTStateQueryProvider {

  /**
   * the state query returned everytime for provider
   */
  private final IRPTStateQuery stateQuery;

  /**
   * the constructor that takes the state query to always return
   *
   * @param sq the state query for the provider (non-null)
   */
  public RPTConstantStateQueryProvider(IRPTStateQuery sq) {
    // The same object is returned on every call; no copy is made.
    this.stateQuery = sq;
  }

  //$docs-start: RPTConstantStateQueryProvider.getStateQuery
  /**
   * Get the state query of the provider.
   *
   * @return the state query of the provider
   * @see com.zalrizo.report.IRPTStateQueryProvider#getStateQuery()
   */
  @Override
  public IRPTStateQuery getStateQuery() {
    return stateQuery;
  }
  //$docs-end: RPTConstantStateQueryProvider.getStateQuery

}
