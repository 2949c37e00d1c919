/*
 * Holds the status returned by a web service, bound by JAXB as a root element named "result". An
 * int code given to a constructor or factory becomes the status string "success", "failed" or
 * "error", alongside an optional message and a data map that is made on first use. The is-checks
 * compare that string without regard to case.
 */
package com.rennero.common.webservice.model;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="result")
public class WebServiceStatus
{
	public static final int SUCCESS=1;
	public static final int ERROR=2;
	public static final int FAILED=3;
	
	private String status=null;
	private String message=null;
	private HashMap<String,Object> data=null;
	
	public WebServiceStatus()
	{
		this(SUCCESS);
	}
	public WebServiceStatus(int status)
	{
		this(status,null);
	}
	
	/**
	 * Any code other than SUCCESS or FAILED sets status "error", including ERROR and unknown
	 * values such as 0 or 7.
	 */
	public WebServiceStatus(int status,String message)
	{
		if(status==SUCCESS)
		{
			this.status="success";
		}
		else if(status==FAILED)
		{
			this.status="failed";
		}
		else
		{
			this.status="error";
		}
		this.message=message;
	}
	public String getStatus()
	{
		return status;
	}
	/**
	 * Accepts any string; isSuccess and the other checks still match "SUCCESS" or "Success" set
	 * here.
	 */
	public void setStatus(String status)
	{
		this.status=status;
	}
	public String getMessage()
	{
		return message;
	}
	public void setMessage(String message)
	{
		this.message=message;
	}
	@Override
	public String toString()
	{
		return " WebServiceStatus [status=" + status + ", message=" + message + "]";
	}
	public boolean isError()
	{
		return "error".equalsIgnoreCase(status);
	}
	public boolean isSuccess()
	{
		return "success".equalsIgnoreCase(status);
	}
	public boolean isFailed()
	{
		return "failed".equalsIgnoreCase(status);
	}
	public static WebServiceStatus error(String message)
	{
		return new WebServiceStatus(ERROR, message);
	}
	public static WebServiceStatus failed(String message)
	{
		return new WebServiceStatus(FAILED, message);
	}
	public static WebServiceStatus success()
	{
		return new WebServiceStatus(SUCCESS);
	}
	public static WebServiceStatus success(String message)
	{
		return new WebServiceStatus(SUCCESS,message);
	}
	
	/**
	 * Creates the map on first use and returns this so calls can chain, e.g.
	 * success().addData("id", 5). A repeated key replaces the earlier value.
	 */
	public WebServiceStatus addData(String key,Object value)
	{
		if(this.data==null)
			data=new HashMap<String,Object>();
		data.put(key,value);
		return this;
	}
	
	public void setData(HashMap<String,Object> data)
	{
		this.data=data;
	}
	
	/**
	 * Null until addData or setData has stored a map.
	 */
	public HashMap<String,Object> getData()
	{
		return data;
	}
	
}
