/*
 * Turns each CommonDAO call into an ApiResponse. The call runs inside a javaslang Try, is
 * converted to an Either and then folded, so an exception becomes ApiResponse.failure and a value
 * becomes ApiResponse.success. The DAO is created together with the service, one per instance.
 */
package com.rennero.stockmanagement.schedule;

import com.rennero.stockmanagement.model.ApiResponse;
import com.rennero.stockmanagement.model.Category;
import com.rennero.stockmanagement.model.PODetails;
import com.rennero.stockmanagement.model.SyncDetail;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javaslang.control.Try;

public class CommonDataService {

  CommonDAO commonDAO = new CommonDAO();

  public ApiResponse getMainCategories(Long departmentCode) {
    // Try.success followed by map still catches exceptions thrown by the DAO, so a null department
    // code becomes a failure response.
    return Try.success(departmentCode)
        .map(commonDAO::getMainCategories)
        .toEither()
        .fold(ApiResponse::failure, ApiResponse::success);

  }

  public ApiResponse getSubCategories(String mainCategoryCode, Long assigneeId) {
    return Try.of(() -> commonDAO.getSubCategories(mainCategoryCode, assigneeId)).toEither()
        .fold(ApiResponse::failure, ApiResponse::success);
  }

  public ApiResponse setSubCategories(List<Category> categories) {
    // This write reports a fixed "Successfully Updated" message instead of the DAO's result, and
    // updateSyncDetails below does the same.
    return Try.of(() -> {
      commonDAO.setSubCategories(categories);
      return categories;
    })
        .toEither()
        .fold(ApiResponse::failure, (ignored) -> ApiResponse.success(ImmutableMap.of("message",
            "Successfully Updated")));
  }

  public ApiResponse raisePO(PODetails poDetails) {
    return Try.of(() -> commonDAO.saveRaisedPO(poDetails)).toEither()
        .fold(ApiResponse::failure, ApiResponse::success);
  }

  public ApiResponse fetchSyncDetails() {
    return Try.of(()-> commonDAO.fetchSyncDetail()).toEither()
        .fold(ApiResponse::failure, ApiResponse::success);
  }

  public ApiResponse updateSyncDetails(List<SyncDetail> syncDetails) {
    return Try.of(()-> commonDAO.updateSyncReset(syncDetails)).toEither()
        .fold(ApiResponse::failure, (ignored) -> ApiResponse.success(ImmutableMap.of("message",
            "Successfully Updated")));
  }
}
