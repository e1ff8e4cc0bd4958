/*
 * Path step that selects elements from a JSON array, either by explicit indexes or by a slice.
 * Each token holds one of the two operations, chosen by its constructor. evaluate checks that the
 * model is an array, then dispatches, and every selected index is passed to the inherited
 * handleArrayIndex. Length and array tests go through the context's JSON provider, so the model
 * can be any array type that the provider supports.
 */
package com.jayway.jsonpath.internal.path;

import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.internal.PathRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayPathToken extends PathToken {

	private static final Logger logger = LoggerFactory.getLogger(ArrayPathToken.class);

	private final ArrayIndexOperation arrayIndexOperation;
	private final ArraySliceOperation arraySliceOperation;

	/**
	 * Exactly one of the two operation fields is non-null. evaluate and getPathFragment test for
	 * null to pick the branch.
	 */
	ArrayPathToken(ArraySliceOperation operation) {
		arraySliceOperation = operation;
		arrayIndexOperation = null;
	}

	ArrayPathToken(ArrayIndexOperation operation) {
		arrayIndexOperation = operation;
		arraySliceOperation = null;
	}

	@Override
	public void evaluate(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {

		if (!checkArrayModel(currentPath, model, ctx)) {
			return;
		}

		if (arraySliceOperation != null) {
			evaluateSliceOperation(currentPath, parent, model, ctx);
		} else {
			evaluateIndexOperation(currentPath, parent, model, ctx);
		}
	}

	public void evaluateIndexOperation(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
		// The check is repeated here so that this public method also holds when it is called
		// without evaluate.
		if (!checkArrayModel(currentPath, model, ctx)) {
			return;
		}

		if (arrayIndexOperation.isSingleIndexOperation()) {
			handleArrayIndex(arrayIndexOperation.indexes().get(0), currentPath, model, ctx);
		} else {
			// Several indexes, as in [1,3], are visited in list order.
			for (Integer index : arrayIndexOperation.indexes()) {
				handleArrayIndex(index, currentPath, model, ctx);
			}
		}
	}

	public void evaluateSliceOperation(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
		if (!checkArrayModel(currentPath, model, ctx)) {
			return;
		}

		switch (arraySliceOperation.operation()) {
		case SLICE_FROM:
			sliceFrom(arraySliceOperation, currentPath, parent, model, ctx);
			break;
		case SLICE_BETWEEN:
			sliceBetween(arraySliceOperation,currentPath, parent, model, ctx);
			break;
		case SLICE_TO:
			sliceTo(arraySliceOperation, currentPath, parent, model, ctx);
			break;
		}
	}

	public void sliceFrom(ArraySliceOperation arraySliceOperation, String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {

		int modelLength = ctx.jsonProvider().length(model);
		int from = arraySliceOperation.from();
		// if the from index is negative, start from an element counted from the end of the array.
		if (from < 0) {
			// With length 5, a from of -2 becomes 3 and selects indexes 3 and 4; a from of -9 is
			// clamped to 0.
			from = Math.max(0, from + modelLength);
		}

		//Endpoint is inclusive.
		int to  = modelLength - 1;

		logger.debug("Slice from index on array with length: {}. From index: {} to: {}. Input: {}", modelLength, from, to, this.toString());

		//If the array is empty or if the "from" is higher than the length of the array, do nothing.
		if (modelLength == 0 || from >= modelLength) {
			return;
		}

		for (int idx = from; idx < modelLength; idx++) {
			handleArrayIndex(idx, currentPath, model, ctx);
		}
	}

	public void sliceBetween(ArraySliceOperation arraySliceOperation, String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
		int modelLength = ctx.jsonProvider().length(model);
		int from = arraySliceOperation.from();
		// Endpoint is not inclusive
		int to  = Math.min(modelLength, arraySliceOperation.to());

		// With length 5, [1:10] clamps to to 5 and visits indexes 1 to 4; [3:3] selects nothing.
		if (from >= to || modelLength == 0) {
			return;
		}
		logger.debug("Slice between indexes on array with length: {}. From index: {} to: {}. Input: {}", modelLength, from, to, this.toString());

		for (int idx = from; idx < to; idx++) {
			handleArrayIndex(idx, currentPath, model, ctx);
		}
	}

	public void sliceTo(ArraySliceOperation arraySliceOperation, String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {

		int modelLength = ctx.jsonProvider().length(model);

		if (modelLength == 0) {
			return;
		}

		//Since it's the end point, from index = 0.
		int from = 0;
		// Endpoint is not inclusive. If the endpoint is negative, start from the end of the array.
		int to  = arraySliceOperation.to() < 0 ? Math.min(modelLength, arraySliceOperation.to() + modelLength) : Math.min(modelLength, arraySliceOperation.to());

		logger.debug("Slice to index on array with length: {}. From index: 0 to: {}. Input: {}", modelLength, to, this.toString());

		for (int idx = from; idx < to; idx++) {
			handleArrayIndex(idx, currentPath, model, ctx);
		}
	}

	@Override
	public String getPathFragment() {
		if (arrayIndexOperation != null) {
			return arrayIndexOperation.toString();
		}
		return arraySliceOperation.toString();
	}

	@Override
	public boolean isTokenDefinite() {
		// Only a single explicit index is definite; slices and index lists can yield several
		// results.
		boolean ret = false;
		if (arrayIndexOperation != null) {
			ret = arrayIndexOperation.isSingleIndexOperation();
		}
		return ret;
	}

	/**
	 * Returning false lets an indefinite path skip a null or non-array value silently. When the
	 * path up to here is definite, the same cases throw PathNotFoundException instead.
	 */
	protected boolean checkArrayModel(String currentPath, Object model, EvaluationContextImpl ctx){
		if (model == null) {
			if (isUpstreamDefinite()) {
				throw new PathNotFoundException("The path " + currentPath + " is null");
			} else {
				return false;
			}
		} else if (!ctx.jsonProvider().isArray(model)) {
			if (isUpstreamDefinite()) {
				throw new PathNotFoundException(String.format("Filter: %s can only be applied to arrays. Current context is: %s", this.toString(), model));
			}else {
				return false;
			}
		}
		return true;
	}
}
