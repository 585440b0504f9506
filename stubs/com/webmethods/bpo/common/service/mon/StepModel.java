// Stand-in for the portal's monitoring data type StepModel (callers only name the type, so it holds nothing).
package com.webmethods.bpo.common.service.mon;

public class StepModel {
}
