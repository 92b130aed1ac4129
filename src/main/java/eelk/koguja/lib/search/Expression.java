package eelk.koguja.lib.search;

/**
 * Base type of the criteria used to search objects
 */
public abstract class Expression {
}
