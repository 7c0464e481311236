/*
 * Wires the Room database into Hilt's application-wide component. One database instance is built
 * on first request, and every DAO binding is fetched from it, so all injected DAOs share the same
 * database.
 */
package com.selvovex.hush.di

import android.content.Context
import androidx.room.Room
import com.selvovex.hush.data.db.HUSH_MIGRATIONS
import com.selvovex.hush.data.db.HushDatabase
import com.selvovex.hush.data.db.dao.ContactExceptionDao
import com.selvovex.hush.data.db.dao.ProfileDao
import com.selvovex.hush.data.db.dao.RuleDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): HushDatabase {
        // Every migration in HUSH_MIGRATIONS is spread into the builder, so Room can upgrade an
        // older stored schema instead of failing to open it.
        return Room.databaseBuilder(context, HushDatabase::class.java, "hush.db")
            .addMigrations(*HUSH_MIGRATIONS)
            .build()
    }

    @Provides
    fun provideRuleDao(db: HushDatabase): RuleDao = db.ruleDao()

    @Provides
    fun provideProfileDao(db: HushDatabase): ProfileDao = db.profileDao()

    @Provides
    fun provideContactExceptionDao(db: HushDatabase): ContactExceptionDao = db.contactExceptionDao()
}
