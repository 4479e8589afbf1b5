package kd.fi.cas.builder;

import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Evaluates a formula of a rule (a condition such as "currency.number = 'CNY' and actpayamt > 100",
 * or a value expression) on one bill of the context's entity type.
 *
 * @param <A> the type of the formula's value
 */
public class FormulaGetHandle<A> {
    private final ISingleTaskContext context;
    private final String formula;
    private final A defaultValue;
    private final Expr expr;

    /**
     * @param defaultValue the value when the formula gives none (a condition on empty fields)
     */
    public FormulaGetHandle(ISingleTaskContext context, String formula, A defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
        try {
            this.expr = Expr.parse(formula);
        } catch (IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("规则公式有误：%s", "FormulaGetHandle_0",
                    "fi-cas-business", new Object[0]), formula));
        }
    }

    /**
     * The formula's value on the bill. A name is read from the variables when they hold it,
     * otherwise from the bill when it is one of the given fields or a field of the entity type;
     * a formula naming anything else is refused.
     *
     * @param fldProperties the field paths the formula may read, by path
     * @param data the bill
     * @param variables further values by name; may be null
     */
    @SuppressWarnings("unchecked")
    public A GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject data, Map<String, Object> variables) {
        Object value = expr.eval(name -> {
            if (variables != null && variables.containsKey(name)) {
                return variables.get(name);
            }
            if (fldProperties != null && fldProperties.containsKey(name) || isEntityField(name)) {
                return data.get(name);
            }
            throw new KDBizException(String.format(ResManager.loadKDString("规则公式%1$s中的字段%2$s不存在。",
                    "FormulaGetHandle_1", "fi-cas-business", new Object[0]), formula, name));
        }, new Object[0]);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean && !(value instanceof Boolean)) {
            return (A) Boolean.valueOf(Boolean.parseBoolean(value.toString()));
        }
        return (A) value;
    }

    private boolean isEntityField(String name) {
        String first = name.split("\\.")[0];
        return context.getSrcEntityType() != null && context.getSrcEntityType().findProperty(first) != null;
    }
}
