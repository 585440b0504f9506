/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.wm.imonitor;

public interface IInstance {

}
