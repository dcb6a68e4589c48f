/*
 * Builds a tree field factory for a named metadata set and registers it in the global
 * RPTTreeFieldFactoryRegistry. Each field id in the metadata's field set adds its field instance
 * to the factory before the factory is registered. Optionally, the same action is queued as a
 * finally action so that the registration is done again when the scenario ends.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.tree.RPTTreeFieldFactory;
import com.zalrizo.report.tree.RPTTreeFieldFactoryRegistry;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ParameterClass;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Создание и регистрация фабрики полей иерархических отчётов в управляющем
 * классе {@link RPTTreeFieldFactoryRegistry} на основании заданных метаданных.
 * 
 * @param params
 *            {@linkplain Params#metadata} - метаданные, на основании которых
 *            требуется создать фабрику полей иерархических отчётов;
 *            {@linkplain Params#addFinally} - параметр указывает, нужно ли
 *            добавить повторное выполнение данной операции в
 *            "всегда выполняемый список операций" сценариев.
 */
@ParameterClass(RegisterTreeFieldFactoryScenarioAction.Params.class)
public class RegisterTreeFieldFactoryScenarioAction implements IScenarioAction<RegisterTreeFieldFactoryScenarioAction.Params> {

    public static class Params {

        @XMLAttributesMapper.Required
        public String metadata;

        /**
         * Defaults to false; the finally copy carries only metadata, so it also reads false and
         * queues nothing more.
         */
        public boolean addFinally = false;
    }

    @Override
    public void perform(Params params, IScenarioActionValues values, IScenarioExecutionContext context)
            throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        if (params.addFinally) {
            Map<String, String> map = new HashMap<>();
            map.put("metadata", params.metadata);
            context.addFinallyAction(this, new ScenarioActionParameters(map), new ScenarioActionValues(
                    Collections.emptyMap()));
        }
        // The factory takes the metadata name, and the same name is used on the next line to look
        // up the metadata in MetaDataRegistry.
        RPTTreeFieldFactory treeFieldFactory = new RPTTreeFieldFactory(params.metadata);
        IFieldsMetaData fieldsMetaData = MetaDataRegistry.getInstance().getMetaData(params.metadata).getFieldsMetaData();
        // Every field's metadata must be an IRPTTreeFieldMetaData, or the cast throws
        // ClassCastException.
        for (Object id : fieldsMetaData.getAllFieldIds()) {
            treeFieldFactory.registerField(((IRPTTreeFieldMetaData) fieldsMetaData.getFieldMetaDataById(id)).getFieldInstance());
        }
        // The factory is registered only after all its fields are added, so this call never hands
        // the registry a half-filled factory.
        RPTTreeFieldFactoryRegistry.getInstance().registerTreeFieldFactory(treeFieldFactory);
    }
}
