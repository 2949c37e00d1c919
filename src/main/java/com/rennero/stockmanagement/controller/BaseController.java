package com.rennero.stockmanagement.controller;

/**
 * The common base of the stock management resources. It holds no resource methods: its
 * subclasses share the "v1" root.
 */
public abstract class BaseController {
}
