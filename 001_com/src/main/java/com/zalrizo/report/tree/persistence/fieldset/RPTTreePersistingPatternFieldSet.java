/*
 * Decides field persistability from per-level include and exclude rules read from XML, and records
 * which rules ever decided an outcome so checkActuality can warn about the rest. The node
 * context's level identifier, as a string, picks a LevelConfig, and the Level with id '*' is the
 * fallback. Each LevelConfig starts from its default verdict. The first matching rule of the
 * opposite list can flip it, and the first matching rule of the same list can flip it back. The
 * recovery flag plays no part here.
 */
package com.zalrizo.report.tree.persistence.fieldset;

import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RPTTreePersistingPatternFieldSet implements IRPTTreePersistingFieldSet {
    /**
     * Keyed by the Level id attribute; a repeated id keeps only the last Level read, and the same
     * holds for several '*' Levels.
     */
    private Map<String, LevelConfig> levelConfigs = new HashMap<String, LevelConfig>();
    private LevelConfig defaultLevelConfig;

    public RPTTreePersistingPatternFieldSet(XMLData data) {
        for (XMLData levelData : data.getChildrenByTagName("Level")) {
            LevelConfig levelConfig = new LevelConfig(levelData);
            String levelId = levelConfig.getId();
            if (levelId.equals("*")) {
                defaultLevelConfig = levelConfig;
            } else {
                levelConfigs.put(levelId, levelConfig);
            }
        }
    }

    public boolean isFieldPersistable(IRPTNodeContext context, IRPTTreeField field, boolean forRecoveryPersister) {
        // Converted to a string because the map keys are the XML id strings; e.g. a level
        // identifier 2 finds the Level with id '2'.
        String levelIdentifier = String.valueOf(context.getLevelIdentifier());
        LevelConfig config = levelConfigs.get(levelIdentifier);
        if (config == null) {
            config = defaultLevelConfig;
        }
        // With neither a matching Level nor a '*' Level there is no answer, so the question is
        // rejected.
        if (config == null) {
            throw new IllegalArgumentException("Level " + levelIdentifier + " is not known");
        }
        return config.isFieldPersistable(field);
    }

    public void checkActuality() {
        if (defaultLevelConfig != null) {
            defaultLevelConfig.checkActuality();
        }
        for (LevelConfig config : levelConfigs.values()) {
            config.checkActuality();
        }
    }

    private static class LevelConfig {
        private String levelId;
        /**
         * True unless the default attribute is present and holds anything other than 'include'.
         */
        private boolean includeByDefault;
        private List<IRule> includeRules = new ArrayList<IRule>();
        private List<IRule> excludeRules = new ArrayList<IRule>();

        public LevelConfig(XMLData data) {
            levelId = data.getAttributeStringValue("id");
            includeByDefault = "include".equals(data.getAttributeStringValue("default", "include"));
            // Every child element becomes one rule: with an id attribute it matches by field
            // identifier, otherwise it must carry a class attribute. The tag name 'Include', in
            // any letter case, selects the include list, and every other tag name goes to the
            // exclude list.
            for (XMLData field : data.getChildElementsAsArrayList()) {
                IRule rule;
                String id = field.getAttributeStringValue("id", null);
                if (id != null) {
                    rule = new IdRule(field);
                } else {
                    rule = new ClassRule(field);
                }
                List<IRule> rules = field.getName().equalsIgnoreCase("Include") ? includeRules : excludeRules;
                rules.add(rule);
            }
        }


        public String getId() {
            return levelId;
        }

        /**
         * Only the first matching rule in each list counts, so rule order in the XML matters. A
         * field that matches no rule of the opposite list gets the default verdict without marking
         * any rule used.
         */
        public boolean isFieldPersistable(IRPTTreeField field) {
            if (includeByDefault) {
                IRule reason = null;
                for (IRule rule : excludeRules) {
                    if (rule.match(field)) {
                        reason = rule;
                        break;
                    }
                }
                if (reason == null) {
                    return true;
                }
                // Example: default include, an exclude rule by class C and an include rule by id;
                // a field of class C whose id matches returns true and marks only the include
                // rule, not the exclude rule.
                for (IRule rule : includeRules) {
                    if (rule.match(field)) {
                        rule.setUsed();
                        return true;
                    }
                }
                reason.setUsed();
                return false;
            } else {
                // Mirror of the branch above: an include match grants persistence, and an exclude
                // match takes it back.
                IRule reason = null;
                for (IRule rule : includeRules) {
                    if (rule.match(field)) {
                        reason = rule;
                        break;
                    }
                }
                if (reason == null) {
                    return false;
                }
                for (IRule rule : excludeRules) {
                    if (rule.match(field)) {
                        rule.setUsed();
                        return false;
                    }
                }
                reason.setUsed();
                return true;
            }
        }

        /**
         * Rules are marked only when they decide the returned value, so a warning means a rule
         * never changed any result, not that it never matched.
         */
        public void checkActuality() {
            for (IRule rule : includeRules) {
                if (!rule.isUsed()) {
                    GlobalSystem.getLogFacility().warning().write("Level " + levelId + ": rule [" + rule + "] is not used");
                }
            }
            for (IRule rule : excludeRules) {
                if (!rule.isUsed()) {
                    GlobalSystem.getLogFacility().warning().write("Level " + levelId + ": rule [" + rule + "] is not used");
                }
            }
        }


        private interface IRule {
            boolean match(IRPTTreeField field);

            void setUsed();

            boolean isUsed();
        }

        private static class IdRule implements IRule {
            private String id;
            private boolean used = false;

            private IdRule(XMLData data) {
                this.id = data.getAttributeStringValue("id");
            }

            public boolean match(IRPTTreeField field) {
                return UtilityFunctions.isStringLike(field.getIdentifier().toString(), id);
            }

            public boolean isUsed() {
                return used;
            }

            public void setUsed() {
                used = true;
            }

            public String toString() {
                return "id='" + id + "'";
            }
        }

        private static class ClassRule implements IRule {
            private Class fieldClass;
            private boolean used = false;

            private ClassRule(XMLData data) {
                try {
                    // A class name that cannot be loaded makes building the whole field set fail
                    // with a RuntimeException.
                    fieldClass = Class.forName(data.getAttributeStringValue("class"));
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            public boolean match(IRPTTreeField field) {
                // isAssignableFrom lets subclasses and implementations of the configured type
                // match too.
                return fieldClass.isAssignableFrom(field.getClass());
            }

            public boolean isUsed() {
                return used;
            }

            public void setUsed() {
                used = true;
            }

            public String toString() {
                return "class='" + fieldClass.getName() + "'";
            }
        }
    }
}
