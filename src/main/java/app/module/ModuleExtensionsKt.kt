/*
 * Lets an existing binding's factory also be found under extra types. Each call appends the types
 * to the bean definition's secondary types. It then stores the same factory in the module under a
 * key built from each type with the definition's qualifier and scope. Both functions return the
 * receiver so calls can chain.
 */
package app.module

import definition.BeanKeys
import definition.BindingDefinition
import types.TypeFilter

fun <S> BindingDefinition<out S>.register(clazz: TypeFilter<S>): BindingDefinition<out S> {
    //map secondary type
    this.factory.beanDefinition.secondaryTypes = this.factory.beanDefinition.secondaryTypes + clazz
    //save new binding
    module.putFactory(
        BeanKeys.keyOf(clazz, factory.beanDefinition.qualifier, factory.beanDefinition.scope),
        factory
    )
    return this
}

fun BindingDefinition<*>.registerAll(classes: Array<TypeFilter<*>>): BindingDefinition<*> {
    //map secondary type
    val beanDefinition = this.factory.beanDefinition
    beanDefinition.secondaryTypes = beanDefinition.secondaryTypes + classes
    //save new binding
    classes.forEach { clazz->
        module.putFactory(
            BeanKeys.keyOf(clazz, factory.beanDefinition.qualifier, factory.beanDefinition.scope),
            factory
        )
    }
    return this
}
