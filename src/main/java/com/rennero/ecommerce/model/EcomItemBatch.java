/*
 * Holds one page of item stock lookups with its paging counters for JSON output; Lombok adds the
 * accessors and toString.
 */
package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * NON_EMPTY leaves null counters and an empty lookup list out of the JSON.
 */
@ToString
@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EcomItemBatch {

	@JsonProperty("itemStockLookUp")
	public List<EcomItemStockLookUp> itemStockLookUp = new ArrayList<EcomItemStockLookUp>();

	@JsonProperty("count")
	public Integer count;
	@JsonProperty("total_records")
	public Integer totalRecords;
	@JsonProperty("current_page")
	public Integer currentPage;
	@JsonProperty("per_page")
	public Integer perPage;
	@JsonProperty("total_pages")
	public Integer totalPages;

}
