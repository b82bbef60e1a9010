package io.parking.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import io.parking.core.data.query.QueryDao
import io.parking.core.data.query.QueryResult
import io.parking.core.data.session.SessionDao
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceDao
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleDao
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneDao

/**
 * The app's database (implemented by the hand-written ParkingDb_Impl). Each area adds its
 * entities here and its tables in ParkingDb_Impl.
 */
@Database(
    entities = [Zone::class, ZoneAvailability::class, Space::class, SpaceAvailability::class, QueryResult::class, Vehicle::class],
    version = 1,
    exportSchema = false
)
abstract class ParkingDb : RoomDatabase() {
    abstract fun zoneDao(): ZoneDao

    abstract fun spaceDao(): SpaceDao

    abstract fun queryDao(): QueryDao

    abstract fun vehicleDao(): VehicleDao

    /**
     * Sessions are kept whole, as JSON (table sessions in ParkingDb_Impl), so they are no entity.
     */
    abstract fun sessionDao(): SessionDao
}
