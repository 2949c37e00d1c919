/*
 * Maps HTTP endpoints under v1 for categories, data-sync status and raising purchase orders onto a
 * CommonDataService held in a field, so each controller instance builds its own service and DAO.
 * Every handler passes its query parameters or JSON body straight to one service method and
 * returns the result. The GET handlers and raisePO turn the ApiResponse into a JAX-RS Response,
 * while the two list-taking POST handlers return the ApiResponse itself for the JSON provider to
 * write.
 */
package com.rennero.stockmanagement.controller;

import com.rennero.stockmanagement.model.ApiResponse;
import com.rennero.stockmanagement.model.Category;
import com.rennero.stockmanagement.model.PODetails;
import com.rennero.stockmanagement.model.SyncDetail;
import com.rennero.stockmanagement.schedule.CommonDataService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1")
public class CommonDataController extends BaseController {
  private CommonDataService commonDataService = new CommonDataService();

  @GET
  @Path("maincategories")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getMainCategories(@QueryParam("department_code") Long departmentCode) {

    return commonDataService.getMainCategories(departmentCode).toJerseyResponse();
  }


  @GET
  @Path("subcategories")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getSubCategories(@QueryParam("main_category_code") String mainCategoryCode,
      @QueryParam("assignee_id") Long assigneeId ) {
    return commonDataService.getSubCategories(mainCategoryCode, assigneeId).toJerseyResponse();
  }

  @POST
  @Path("subcategories")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ApiResponse setSubCategories(List<Category> subCategories) {
    return commonDataService.setSubCategories(subCategories);
  }

  //data sync service
  @GET
  @Path("/datasync")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getDataSyncDetails() {
    return commonDataService.fetchSyncDetails().toJerseyResponse();
  }

  @POST
  @Path("purchase/raisePO")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response raisePO(PODetails poDetails) {
    return commonDataService.raisePO(poDetails).toJerseyResponse();
  }

  @POST
  @Path("/datasync")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ApiResponse updateDataSyncDetails(List<SyncDetail> syncDetails) {
    return commonDataService.updateSyncDetails(syncDetails);
  }

}
