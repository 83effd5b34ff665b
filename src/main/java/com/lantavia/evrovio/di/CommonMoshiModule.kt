package com.lantavia.evrovio.di

import android.graphics.Bitmap
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.PolymorphicJsonAdapterRegistry
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.lantavia.evrovio.moshi.adapter.BitmapToStringAdapter
import com.lantavia.evrovio.moshi.adapter.DateToLongAdapter
import com.lantavia.evrovio.moshi.adapter.EmptyStringToLongAdapter
import com.lantavia.evrovio.moshi.adapter.EventsToStringAdapterRegistry
import com.lantavia.evrovio.moshi.adapter.FileToStringAdapter
import com.lantavia.evrovio.moshi.adapter.KotlinxSerializationJsonArrayAdapter
import com.lantavia.evrovio.moshi.adapter.KotlinxSerializationJsonObjectAdapter
import com.lantavia.evrovio.moshi.adapter.MoshiGsonObjectAdapter
import com.lantavia.evrovio.moshi.adapter.PushPayloadEventTypeAdapter
import com.lantavia.evrovio.moshi.adapter.PushPayloadNotificationSubTypeAdapter
import com.lantavia.evrovio.moshi.adapter.PushPayloadNotificationTypeAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.Date
import kotlinx.serialization.json.JsonArray
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The one Moshi of the service. Every OptionalMoshiAdapter that the loaded modules bind is added:
 * the polymorphic registries of one base class and label key share one factory, the other
 * adapters are added as they are. Reflection-based Kotlin support comes last.
 */
val commonMoshiModule = module {
    single { EventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class

    single<Moshi> {
        val optionalAdapters = getAll<OptionalMoshiAdapter>().distinct()
        val builder = Moshi.Builder()
            .add(Date::class.java, DateToLongAdapter())
            .add(File::class.java, FileToStringAdapter())
            .add(Bitmap::class.java, BitmapToStringAdapter())
            .add(com.google.gson.JsonObject::class.java, MoshiGsonObjectAdapter())
            .add(kotlinx.serialization.json.JsonObject::class.java, KotlinxSerializationJsonObjectAdapter())
            .add(JsonArray::class.java, KotlinxSerializationJsonArrayAdapter())
            .add(EmptyStringToLongAdapter())
            .add(PushPayloadEventType::class.java, PushPayloadEventTypeAdapter())
            .add(PushPayloadNotificationType::class.java, PushPayloadNotificationTypeAdapter())
            .add(PushPayloadNotificationSubType::class.java, PushPayloadNotificationSubTypeAdapter())

        optionalAdapters.filterIsInstance<PolymorphicJsonAdapterRegistry<*>>()
            .groupBy { it.baseClass to it.labelKey }
            .forEach { (baseAndLabel, registries) ->
                @Suppress("UNCHECKED_CAST")
                val baseClass = baseAndLabel.first as Class<Any>
                builder.add(polymorphicFactoryOf(baseClass, baseAndLabel.second, registries))
            }
        optionalAdapters.filterNot { it is PolymorphicJsonAdapterRegistry<*> }
            .forEach { builder.add(it) }

        builder.addLast(KotlinJsonAdapterFactory()).build()
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> polymorphicFactoryOf(
    baseClass: Class<T>,
    labelKey: String,
    registries: List<PolymorphicJsonAdapterRegistry<*>>,
): PolymorphicJsonAdapterFactory<T> =
    registries.fold(PolymorphicJsonAdapterFactory.of(baseClass, labelKey)) { factory, registry ->
        (registry as PolymorphicJsonAdapterRegistry<T>).register(factory)
    }
