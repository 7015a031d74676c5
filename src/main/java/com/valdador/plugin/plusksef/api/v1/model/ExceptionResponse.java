package com.valdador.plugin.plusksef.api.v1.model;

import java.util.List;

/**
 * Error body returned by the API, holding a single nested Exception object.
 */
public class ExceptionResponse
{
	/**
	 * Left null when the body carries no exception element.
	 */
	private Exception exception;

	/**
	 * @return the exception
	 */
	public Exception getException()
	{
		return exception;
	}

	/**
	 * @param exception
	 *                    the exception to set
	 */
	public void setException(final Exception exception)
	{
		this.exception = exception;
	}

	/**
	 * One entry of the error detail list, pairing a numeric code with its description.
	 */
	public static class ExceptionDetailList
	{
		/**
		 * Defaults to 0 when the response gives no code.
		 */
		private int    exceptionCode;

		private String exceptionDescription;

		/**
		 * @return the exceptionCode
		 */
		public int getExceptionCode()
		{
			return exceptionCode;
		}

		/**
		 * @return the exceptionDescription
		 */
		public String getExceptionDescription()
		{
			return exceptionDescription;
		}

		/**
		 * @param exceptionCode
		 *                          the exceptionCode to set
		 */
		public void setExceptionCode(final int exceptionCode)
		{
			this.exceptionCode = exceptionCode;
		}

		/**
		 * @param exceptionDescription
		 *                                 the exceptionDescription to set
		 */
		public void setExceptionDescription(final String exceptionDescription)
		{
			this.exceptionDescription = exceptionDescription;
		}
	}

	/**
	 * This is a nested model type and is not a Throwable, so it cannot be thrown or caught.
	 */
	public static class Exception
	{
		private String                     serviceCtx;
		private String                     serviceCode;
		private String                     serviceName;
		/**
		 * The timestamp is kept as the raw text of the response and is never parsed here.
		 */
		private String                     timestamp;
		private String                     referenceNumber;
		/**
		 * May be null when the response has no detail list, so callers should check before
		 * iterating.
		 */
		private List<ExceptionDetailList> exceptionDetailList;

		/**
		 * @return the serviceCtx
		 */
		public String getServiceCtx()
		{
			return serviceCtx;
		}

		/**
		 * @return the serviceCode
		 */
		public String getServiceCode()
		{
			return serviceCode;
		}

		/**
		 * @return the serviceName
		 */
		public String getServiceName()
		{
			return serviceName;
		}

		/**
		 * @return the timestamp
		 */
		public String getTimestamp()
		{
			return timestamp;
		}

		/**
		 * @return the referenceNumber
		 */
		public String getReferenceNumber()
		{
			return referenceNumber;
		}

		/**
		 * @return the exceptionDetailList
		 */
		public List<ExceptionDetailList> getExceptionDetailList()
		{
			return exceptionDetailList;
		}

		/**
		 * @param serviceCtx
		 *                       the serviceCtx to set
		 */
		public void setServiceCtx(final String serviceCtx)
		{
			this.serviceCtx = serviceCtx;
		}

		/**
		 * @param serviceCode
		 *                        the serviceCode to set
		 */
		public void setServiceCode(final String serviceCode)
		{
			this.serviceCode = serviceCode;
		}

		/**
		 * @param serviceName
		 *                        the serviceName to set
		 */
		public void setServiceName(final String serviceName)
		{
			this.serviceName = serviceName;
		}

		/**
		 * @param timestamp
		 *                      the timestamp to set
		 */
		public void setTimestamp(final String timestamp)
		{
			this.timestamp = timestamp;
		}

		/**
		 * @param referenceNumber
		 *                            the referenceNumber to set
		 */
		public void setReferenceNumber(final String referenceNumber)
		{
			this.referenceNumber = referenceNumber;
		}

		/**
		 * @param exceptionDetailList
		 *                                the exceptionDetailList to set
		 */
		public void setExceptionDetailList(final List<ExceptionDetailList> exceptionDetailList)
		{
			this.exceptionDetailList = exceptionDetailList;
		}
	}
}
