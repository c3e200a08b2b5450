package kd.fi.pa.arrangement.param.backend;

/**
 * @Description: param of a designer action, parsed from the event item's "data"
 */
public class EventParam {
}
