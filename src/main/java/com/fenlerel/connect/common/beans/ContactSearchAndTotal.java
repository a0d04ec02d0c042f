/*
 * Pairs one page of contact search results with a total count. The total is stored separately and
 * is not derived from the page.
 */
package com.fenlerel.connect.common.beans;

public class ContactSearchAndTotal {
  private PaginatedResults<ContactSearchResult> results;
  private int total;

  public ContactSearchAndTotal() {
  }

  /**
   * Leaves results null and total at zero, the same as the no-argument constructor.
   */
  public ContactSearchAndTotal(String testSpec) {
  }

  public ContactSearchAndTotal(PaginatedResults<ContactSearchResult> results, int total) {
    this.results = results;
    this.total = total;
  }

  public PaginatedResults<ContactSearchResult> getResults() {
    return results;
  }

  public void setResults(PaginatedResults<ContactSearchResult> results) {
    this.results = results;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }
}
