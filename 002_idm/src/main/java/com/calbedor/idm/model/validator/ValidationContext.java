/*
 * Empty context type passed to validation provider lookups; it holds no state.
 */
package com.calbedor.idm.model.validator;

public class ValidationContext {
}
