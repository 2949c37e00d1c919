/*
 * Serves a GET at /customerDbDtl that runs CustomerDbUtil.dbDetail and, once it returns, answers
 * 200 with a fixed message; the request is not read.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.webreporter.util.CustomerDbPack.CustomerDbUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/customerDbDtl")
public class CustomerDBDtlResource {

    @GET
    public Response getDbDetails(@Context HttpServletRequest request) {

        CustomerDbUtil customerDbUtil = new CustomerDbUtil();
        customerDbUtil.dbDetail();
        return Response.ok().entity("Fetched Customer db statistics successfully").build();
    }
}
