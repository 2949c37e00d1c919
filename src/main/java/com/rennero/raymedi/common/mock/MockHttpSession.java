/*
 * In-memory HttpSession pre-filled with a logged-in admin. Construction seeds the login,
 * switch-login and role attributes plus an empty, ordered USER_M map. setAttribute and putValue
 * share one map, so values stored either way are read back through getAttribute. The lifecycle and
 * timing methods return fixed values or do nothing.
 */
package com.rennero.raymedi.common.mock;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * MockHttpSession
 */
public class MockHttpSession implements HttpSession 
{
   private HashMap<String, Object> attributes;

    public MockHttpSession(){
        this.attributes = new HashMap();
        this.attributes.put("LOGIN_ID", "admin");
        this.attributes.put("SWITCH_LOGIN_ID", "admin");
        this.attributes.put("ROLE_ID", "2");
        // USER_M starts as an empty LinkedHashMap, so code that reads it gets a map rather than
        // null, and entries added to it keep their insertion order.
        Map<String,Object> map = new LinkedHashMap<>();
        this.attributes.put("USER_M", map);
    }

    public Object getAttribute(String key){
        return this.attributes.get(key);
    }

    @Override
    public Object getValue(String key) {
        return null;
    }

    public Enumeration<String> getAttributeNames() {
        return null;
    }

    @Override
    public String[] getValueNames() {
        return new String[]{};
    }

    @Override
    public void setAttribute(String key, Object value) {
        this.attributes.put (key, value);
    }

    @Override
    public void putValue(String name, Object value) {
        this.attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        this.attributes.remove (name);
    }

    @Override
    public void removeValue(String name) {
        ;
    }

    @Override
    public void invalidate() {
        ;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public long getCreationTime() {
        return 1L ;
    }

    /**
     * @return session id built from the current thread id
     */
    @Override
    public String getId() {
        // Two sessions created on the same thread share an id: on thread 1 both return
        // "MockHttpSession-1".
        return "MockHttpSession-" + Thread.currentThread().getId() ;
    }


    @Override
    public long getLastAccessedTime()  {
        return 0L ;
    }

    @Override
    public ServletContext getServletContext() {
        return null ;
    }

    @Override
    public void setMaxInactiveInterval(int i) {
        ;
    }

    @Override
    public int getMaxInactiveInterval() {
        return 0 ;
    }

    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }
    
 
    
}
