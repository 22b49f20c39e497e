/*
 * Marks a job that has a null date in a named field, and names the job id and the field in its
 * string form.
 */
package com.drabelia.android.exception;

public class InvalidDateInJobException extends Throwable
{
	private final Long jobId;
	private final String field;

	public InvalidDateInJobException(Long jobId, String field)
	{
		this.jobId = jobId;
		this.field = field;
	}

	@Override
	public String toString()
	{
		// %d takes the Long as is; a null jobId prints as null.
		return String.format("Job %d contained a null date in field '%s'.", jobId, field);
	}
}
