/*
 * Checks that a reflection processor binds a service definition to the method of the same name on
 * an entity class. It fills the parameters from a value collection and wraps the return value in a
 * one-row info table shaped by the result field. Missing parameters take their declared default
 * value. Exceptions from the method come through unchanged, except that for an extension object a
 * NullPointerException is wrapped.
 */
package com.brilabex.common.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;

import org.junit.jupiter.api.Test;

class ReflectionProcessorTest {

	/**
	 * Method parameters are matched to service parameters by the name given in the annotation.
	 */
	public static class Calculator extends RootEntity {
		public Double add(@BrilabexServiceParameter(name = "a", baseType = "NUMBER") Double a,
				@BrilabexServiceParameter(name = "b", baseType = "NUMBER") Double b) {
			return a + b;
		}

		public Double fail(@BrilabexServiceParameter(name = "a", baseType = "NUMBER") Double a) {
			// A null a gives a NullPointerException and any other value gives an
			// IllegalStateException, so the test can reach both paths.
			throw a == null ? new NullPointerException("no a") : new IllegalStateException("boom");
		}
	}

	/**
	 * Builds a definition named after the target method, with number parameters a and b, where b
	 * defaults to 10, and a number result called sum.
	 */
	private static ServiceDefinition service(String name) throws Exception {
		ServiceDefinition sd = new ServiceDefinition(name, "");
		sd.getParameters().addFieldDefinition(new FieldDefinition("a", BaseTypes.NUMBER));
		sd.getParameters().addFieldDefinition(new FieldDefinition("b", BaseTypes.NUMBER, AspectCollection.fromArray(new String[] { "defaultValue:10" }, BaseTypes.NUMBER)));
		sd.setResultType(new FieldDefinition("sum", BaseTypes.NUMBER));
		return sd;
	}

	@Test
	void bindsServiceToMethodAndCallsIt() throws Exception {
		ValueCollection params = new ValueCollection();
		params.put("a", new NumberPrimitive(1.5));
		InfoTable result = new ReflectionProcessor(Calculator.class, service("add")).processService(new Calculator(), params);
		// With only a set to 1.5, b takes its default of 10, giving 11.5.
		assertEquals(11.5, result.getRow(0).getValue("sum"));
		assertEquals(BaseTypes.NUMBER, result.getField("sum").getBaseType());

		params.put("b", new NumberPrimitive(2));
		// Once b is set to 2 it overrides the default: 1.5 + 2 = 3.5.
		assertEquals(3.5, new ReflectionProcessor(Calculator.class, service("add")).processService(new Calculator(), params).getRow(0).getValue("sum"));

		ReflectionProcessor fail = new ReflectionProcessor(Calculator.class, service("fail"));
		assertEquals("boom", assertThrows(IllegalStateException.class, () -> fail.processService(new Calculator(), params)).getMessage());
		Calculator extension = new Calculator();
		// An empty collection leaves a null, so fail throws a NullPointerException. Once the
		// entity is marked as an extension object, the same failure arrives as a
		// ReflectionProcessorExtensionException.
		assertThrows(NullPointerException.class, () -> fail.processService(extension, new ValueCollection()));
		extension.setExtensionObject(true);
		assertThrows(ReflectionProcessorExtensionException.class, () -> fail.processService(extension, new ValueCollection()));

		// A definition that names no method on the class fails when the processor is built, not
		// when it is called.
		assertThrows(Exception.class, () -> new ReflectionProcessor(Calculator.class, service("missing")));
	}
}
