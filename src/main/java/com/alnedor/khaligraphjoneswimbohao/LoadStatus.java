/*
 * Enumerates the stages of a manager's load, save and expand requests. Each has an in-progress, a
 * finished and an error value, and load and expand also have a cancelled value.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * Where a playlist manager's last request stands. The managers store its name in their shared
 * preferences and send it with their broadcasts.
 */
enum LoadStatus
{
	UNKNOWN,
	LOADING,
	/** Loaded from a file no older than the request's maximum age. */
	FRESH,
	/** The file was older than the request's maximum age, so it was not read. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
