/*
 * Holds the names of the global URScript variables shared by the program nodes and creates those
 * variables on demand. createGlobalVariableInitialValue looks the name up among existing global
 * variables, ignoring case. If one exists, it is stored in the node's data model. Otherwise a new
 * global variable is built from the initial expression and stored only when the key is still
 * unset. A variable's data-model key is its name plus the suffix "Key", and
 * getVariableFromDataModel reads it back, returning null when absent.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.value.expression.ExpressionBuilder;
import com.ur.urcap.api.domain.value.expression.InvalidExpressionException;
import com.ur.urcap.api.domain.variable.GlobalVariable;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableException;
import com.ur.urcap.api.domain.variable.VariableFactory;
import com.ur.urcap.api.domain.variable.VariableModel;
import com.evnevex.robot.vision.impl.GenericComponents;

import java.util.Collection;

public final class GlobalVariableHelper {

	static final String DETECTED_OBJECTS_VARIABLE_NAME = "we_num_objects";
	static final String ENABLE_LOGGING_VARIABLE_NAME = "we_logging_on";
	static final String POSE_VALID_VARIABLE_NAME = "we_pose_valid";
	static final String LATEST_OBJECT_VARIABLE_NAME = "we_object_pose";
	static final String SHAPE_MODEL_ID_VARIABLE_NAME = "we_shape_model";
	static final String CUSTOM_VALUE_VARIABLE_NAME = "we_custom_value";
	static final String LATEST_TARGET_VARIABLE_NAME = "we_target_pose";

	private GlobalVariableHelper(){
		
	}

	public static String getEnableLoggingVariableName() {
		return ENABLE_LOGGING_VARIABLE_NAME;
	}

	static void createGlobalVariableInitialValue(ProgramAPIProvider apiProvider, String variableName, String initialValue,
			DataModel model) {
		try {
			ProgramAPI api = apiProvider.getProgramAPI();
			Collection<Variable> variables = getExistingGlobalVariables(variableName, api);
			String variableKey = getVariableKey(variableName);

			// Reusing an existing global lets several nodes share one variable. The inner name
			// check repeats the filter's condition and stores the first match.
			if (!variables.isEmpty()) {
				for (Variable var : variables) {
					if (var.getDisplayName().equalsIgnoreCase(variableName)) {
						model.set(variableKey, var);
						break;
					}
				}
			} else {
				VariableFactory vfactory = api.getVariableModel().getVariableFactory();
				ExpressionBuilder builder = api.getValueFactoryProvider().createExpressionBuilder();
				Expression expression = builder.append(initialValue).build();
				GlobalVariable variable = vfactory.createGlobalVariable(variableName, expression);

				// Unlike the reuse branch, which overwrites the key, a newly created variable
				// never replaces an entry already in the model.
				setVariableInDataModel(variableKey, variable, model);
			}
		} catch (VariableException | InvalidExpressionException e) {
			// Errors from variable creation or expression parsing are only logged, and the data
			// model entry is left as it was.
			GenericComponents.stampedPrint("createGlobalVariableInitialValue", e.getMessage());
		}
	}

	static String getVariableKey(String variableName) {
		// e.g. we_pose_valid is stored under we_pose_validKey.
		return variableName + "Key";
	}

	static Variable getVariableFromDataModel(DataModel model, String variableKey) {
		return model.get(variableKey, (Variable) null);
	}

	private static Collection<Variable> getExistingGlobalVariables(String name, ProgramAPI api) {
		VariableModel var_model = api.getVariableModel();

		// Only GLOBAL variables whose display name equals the requested name, ignoring case, are
		// kept.
		return var_model.get(element -> element.getType().equals(Variable.Type.GLOBAL)
				&& element.getDisplayName().equalsIgnoreCase(name));
	}

	private static void setVariableInDataModel(String variableKey, GlobalVariable variable, DataModel model) {
		if (!model.isSet(variableKey)) {
			model.set(variableKey, variable);
		}
	}
}
